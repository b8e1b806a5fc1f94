// Stand-in for the host platform: a field of an entity as the metadata JSON describes it.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, IFieldHandle {
    /** id, key (the "_id" companion of a basedata field), text, combo, integer, decimal, date, boolean, basedata, mulbasedata. */
    private final String type;
    private final String name;
    private final int ordinal;
    private final String baseEntity;
    private final Object defValue;

    public FieldProp(String name, int ordinal, String type, String baseEntity, Object defValue) {
        this.name = name;
        this.ordinal = ordinal;
        this.type = type;
        this.baseEntity = baseEntity;
        this.defValue = defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public String getType() {
        return type;
    }

    /** The entity a basedata or multi-basedata field refers to. */
    public String getBaseEntityId() {
        return baseEntity;
    }

    public boolean isText() {
        return "text".equals(type) || "combo".equals(type);
    }

    @Override
    public FieldDefValue getDefValue2() {
        return new FieldDefValue(defValue);
    }

    /** The configured default converted to the field's type (null when none; "" for text). */
    public Object typedDefault() {
        return convert(defValue);
    }

    public Object convert(Object v) {
        if (v == null || (!isText() && v instanceof String && ((String) v).trim().isEmpty())) {
            return isText() ? "" : null;
        }
        switch (type) {
            case "text":
            case "combo":
                return String.valueOf(v);
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
            case "decimal":
                return new BigDecimal(String.valueOf(v).trim());
            case "boolean":
                return v instanceof Boolean ? v : ("true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v)));
            case "basedata":
            case "key":
            case "id":
                return v instanceof Number ? ((Number) v).longValue() : v;
            default:
                return v;
        }
    }
}
