// Stand-in for the host platform: a data entity that follows its metadata (or holds any field when schemaless).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.runner.Store;

/**
 * Values live in a plain name-to-value map instead of being bound to the entity type's properties,
 * so a name the type lacks is still stored and read back. Basedata references held as Ref are
 * loaded through Store on first read and written back into the map.
 */
public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        values.put("id", 0L);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.field(name) != null || values.containsKey(name);
    }

    // ---------------------------------------------------------------- reads

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        FieldProp f = type.field(name);
        if (f != null && "key".equals(f.getType())) {
            Object k = keyOf(values.get(name.substring(0, name.length() - 3)));
            return k == null ? 0L : k;
        }
        if (f == null && name.endsWith("_id") && !values.containsKey(name)) {
            Object base = values.get(name.substring(0, name.length() - 3));
            if (base instanceof Ref || base instanceof DynamicObject) {
                return keyOf(base);
            }
        }
        Object v = values.get(name);
        if (f != null && "mulbasedata".equals(f.getType()) && !(v instanceof DynamicObjectCollection)) {
            v = toCollection(f.getBaseEntityId(), v);
            values.put(name, v);
        } else if (v instanceof Ref) {
            v = resolve((Ref) v);
            values.put(name, v);
        } else if (v instanceof List && !(v instanceof DynamicObjectCollection) && isRefList((List<?>) v)) {
            v = toCollection(null, v);
            values.put(name, v);
        }
        return v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            FieldProp f = type.field(name);
            return f == null || f.isText() ? "" : null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = keyOf(get(name));
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return parseDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = toCollection(null, v);
        values.put(name, c);
        return c;
    }

    // ---------------------------------------------------------------- writes

    public void set(String name, Object value) {
        FieldProp f = type.field(name);
        if (f == null) {
            values.put(name, value);
            return;
        }
        switch (f.getType()) {
            case "key":
                FieldProp base = type.field(name.substring(0, name.length() - 3));
                values.put(base.getName(), toBasedata(base.getBaseEntityId(), value));
                return;
            case "basedata":
                values.put(name, toBasedata(f.getBaseEntityId(), value));
                return;
            case "mulbasedata":
                values.put(name, toCollection(f.getBaseEntityId(), value));
                return;
            case "date":
                values.put(name, value instanceof String ? parseDate((String) value) : value);
                return;
            case "id":
                values.put(name, value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : value);
                return;
            default:
                values.put(name, f.convert(value));
        }
    }

    // ---------------------------------------------------------------- host internals

    /** The stored values, field name to value (references may still be unresolved). */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** Puts a value without conversion (used by the store when loading). */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    /** The key of a reference value (a data entity's id, a stored reference's id), or the value itself. */
    public static Object keyOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        return v;
    }

    /** A basedata value from a key, a data entity or a reference: the stored row, or a row holding only the id. */
    public static DynamicObject toBasedata(String entity, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return entity == null || entity.equals(d.type.getName()) ? d : resolve(new Ref(entity, d.getPkValue()));
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Ref) {
            return resolve((Ref) value);
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        int hash = s.indexOf('#');
        if (hash > 0) {
            return resolve(new Ref(s.substring(0, hash), Long.valueOf(s.substring(hash + 1))));
        }
        return resolve(new Ref(entity, value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s)));
    }

    static DynamicObject resolve(Ref ref) {
        DynamicObject row = ref.getEntity() == null ? null : Store.load(ref.getEntity(), ref.getId());
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(
                ref.getEntity() == null ? "unknown" : ref.getEntity()));
            row.values.put("id", ref.getId());
        }
        return row;
    }

    private static boolean isRefList(List<?> list) {
        return !list.isEmpty() && list.get(0) instanceof Ref;
    }

    /** Multi-basedata rows: each holds fbasedataid (the data entity) and fbasedataid_id (its key). */
    public static DynamicObjectCollection toCollection(String entity, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (value == null) {
            return rows;
        }
        Collection<?> items;
        if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Ref || value instanceof DynamicObject) {
            items = java.util.Collections.singletonList(value);
        } else {
            List<Object> l = new ArrayList<>();
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    l.add(s.trim());
                }
            }
            items = l;
        }
        MainEntityType rowType = EntityMetadataCache.getDataEntityType("mulbasedata_row");
        for (Object item : items) {
            DynamicObject base;
            if (item instanceof DynamicObject && ((DynamicObject) item).values.containsKey("fbasedataid")) {
                base = ((DynamicObject) item).getDynamicObject("fbasedataid");
            } else {
                base = toBasedata(entity, item);
            }
            if (base == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            row.values.put("id", 0L);
            row.values.put("fbasedataid", base);
            row.values.put("fbasedataid_id", base.getPkValue());
            rows.add(row);
        }
        return rows;
    }

    public static Date parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
