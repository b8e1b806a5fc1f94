// Stand-in for the host platform: the default value configured on a field.
package kd.bos.entity.property;

public class FieldDefValue {
    private final Object defValue;

    public FieldDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }
}
