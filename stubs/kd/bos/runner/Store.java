// Stand-in for the host platform: the in-memory data store, table name to rows by Long primary key.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Ref;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every table as a map from primary key to field values in memory, in place of the
 * platform's database, so data lasts only until reset.
 */
public final class Store {
    private static final Map<String, TreeMap<Long, Map<String, Object>>> TABLES = new HashMap<>();

    private Store() {
    }

    public static void reset() {
        TABLES.clear();
    }

    private static TreeMap<Long, Map<String, Object>> table(String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getTable();
        TreeMap<Long, Map<String, Object>> rows = TABLES.get(table);
        if (rows == null) {
            rows = new TreeMap<>();
            TABLES.put(table, rows);
        }
        return rows;
    }

    public static long toId(Object pk) {
        Object k = DynamicObject.keyOf(pk);
        if (k == null) {
            return 0L;
        }
        if (k instanceof Number) {
            return ((Number) k).longValue();
        }
        String s = k.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    /** Seeds (or merges into) a row with the given id. */
    public static void seed(String entity, long id, Map<String, Object> fields) {
        Map<String, Object> row = table(entity).get(id);
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("id", id);
            table(entity).put(id, row);
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            row.put(e.getKey(), flatten(e.getValue()));
        }
    }

    public static boolean exists(String entity, Object pk) {
        return table(entity).containsKey(toId(pk));
    }

    /** A fresh data entity of the row, typed as the given entity; null when no such row. */
    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = table(entity).get(toId(pk));
        return row == null ? null : build(entity, row);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            DynamicObject obj = build(entity, row);
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        Comparator<DynamicObject> order = QFilter.orderComparator(orderBy);
        if (order != null) {
            result.sort(order);
        }
        return result;
    }

    /** Inserts (id 0: a new id above the table's ids) or updates the row; returns the id. */
    public static Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        TreeMap<Long, Map<String, Object>> rows = table(entity);
        long id = toId(obj.getPkValue());
        // A new id is the table's highest id plus one (1 for an empty table), not a value from the
        // platform's id generator.
        if (id == 0L) {
            id = rows.isEmpty() ? 1L : rows.lastKey() + 1L;
            obj.set("id", id);
        }
        Map<String, Object> row = rows.get(id);
        if (row == null) {
            row = new LinkedHashMap<>();
            rows.put(id, row);
        }
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            row.put(e.getKey(), flatten(e.getValue()));
        }
        row.put("id", id);
        return id;
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(toId(pk)) != null;
    }

    public static DynamicObject newObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            if ("key".equals(f.getType()) || "id".equals(f.getType())) {
                continue;
            }
            obj.set(f.getName(), f.typedDefault());
        }
        return obj;
    }

    private static DynamicObject build(String entity, Map<String, Object> row) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            FieldProp f = type.field(e.getKey());
            if (f != null && v != null && !(v instanceof Ref)) {
                String t = f.getType();
                if ("basedata".equals(t)) {
                    v = new Ref(f.getBaseEntityId(), toId(v));
                } else if ("date".equals(t) && v instanceof String) {
                    v = DynamicObject.parseDate((String) v);
                } else if (!"mulbasedata".equals(t) && !"date".equals(t) && !"key".equals(t)) {
                    v = f.convert(v);
                }
            }
            if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            } else if (v instanceof java.util.Date) {
                v = new java.util.Date(((java.util.Date) v).getTime());
            }
            obj.putRaw(e.getKey(), v);
        }
        if (!type.isSchemaless()) {
            for (IDataEntityProperty p : type.getProperties()) {
                FieldProp f = (FieldProp) p;
                if (!obj.rawValues().containsKey(f.getName())) {
                    if (f.isText()) {
                        obj.putRaw(f.getName(), "");
                    } else if ("boolean".equals(f.getType())) {
                        obj.putRaw(f.getName(), Boolean.FALSE);
                    }
                }
            }
        }
        return obj;
    }

    /** Stored form: references as Ref (entity#id), multi references as a list of Ref. */
    private static Object flatten(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return new Ref(d.getDataEntityType().getName(), d.getPkValue());
        }
        if (v instanceof Collection) {
            List<Object> refs = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject && ((DynamicObject) o).rawValues().containsKey("fbasedataid")) {
                    o = ((DynamicObject) o).get("fbasedataid");
                }
                refs.add(flatten(o));
            }
            return refs;
        }
        if (v instanceof Object[]) {
            List<Object> refs = new ArrayList<>();
            for (Object o : (Object[]) v) {
                refs.add(flatten(o));
            }
            return refs;
        }
        return v;
    }
}
