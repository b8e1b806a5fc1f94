// Stand-in for the host platform: the data model of a view; setValue fires propertyChanged on the plug-ins.
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject entity;

    public DataModel(FormView view, DynamicObject entity) {
        this.view = view;
        this.entity = entity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return entity;
    }

    /**
     * The includeEntry argument is ignored here, so both overloads return the same entity object;
     * in the platform, passing true asks for the entity with its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return entity;
    }

    /** Host internal: replaces the data entity (load, refresh). */
    public void setDataEntity(DynamicObject entity) {
        this.entity = entity;
    }

    @Override
    public Object getValue(String key) {
        return entity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FieldProp f = entity.getDataEntityType().field(key);
        if (f == null && !entity.getDataEntityType().isSchemaless()) {
            throw new KDBizException("字段 " + key + " 不存在于 " + entity.getDataEntityType().getName());
        }
        if (f != null && "key".equals(f.getType())) {
            key = key.substring(0, key.length() - 3);
            f = entity.getDataEntityType().field(key);
        }
        Object old = entity.get(key);
        entity.set(key, value);
        Object now = entity.get(key);
        if (sameValue(old, now)) {
            return;
        }
        if (f != null) {
            entity.getDataEntityState().setBizChanged(f.getOrdinal(), true);
            IDataEntityProperty companion = entity.getDataEntityType().getProperties().get(key + "_id");
            if (companion != null) {
                entity.getDataEntityState().setBizChanged(companion.getOrdinal(), true);
            }
        }
        Host.print("value " + key + " = " + format(now));
        IDataEntityProperty prop = f != null ? f : new FieldProp(key, -1, "text", null, null);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(now)});
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && QFilter.same(DynamicObject.keyOf(a), DynamicObject.keyOf(b));
        }
        if (a instanceof Collection || b instanceof Collection) {
            return keys(a).equals(keys(b));
        }
        return QFilter.same(a, b);
    }

    private static List<String> keys(Object c) {
        List<String> keys = new ArrayList<>();
        if (c instanceof Collection) {
            for (Object o : (Collection<?>) c) {
                if (o instanceof DynamicObject && ((DynamicObject) o).rawValues().containsKey("fbasedataid")) {
                    o = ((DynamicObject) o).get("fbasedataid");
                }
                keys.add(String.valueOf(DynamicObject.keyOf(o)));
            }
        }
        return keys;
    }

    /** How a value is shown: basedata "entity#id name", multi "[..]", dates yyyy-MM-dd, empty text "". */
    public static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.rawValues().containsKey("fbasedataid")) {
                return format(d.get("fbasedataid"));
            }
            String name = d.getDataEntityType().getProperties().get("name") != null || d.rawValues().containsKey("name")
                ? d.getString("name") : "";
            return d.getDataEntityType().getName() + "#" + d.getPkValue() + (name == null || name.isEmpty() ? "" : " " + name);
        }
        if (v instanceof DynamicObjectCollection || v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                if (b.length() > 1) {
                    b.append(", ");
                }
                b.append(format(o));
            }
            return b.append(']').toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if ("".equals(v)) {
            return "\"\"";
        }
        return v.toString();
    }
}
