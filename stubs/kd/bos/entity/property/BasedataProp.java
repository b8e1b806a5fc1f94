// Stand-in for the host platform: a basedata (reference) field.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, int ordinal, String baseEntity, Object defValue) {
        super(name, ordinal, "basedata", baseEntity, defValue);
    }
}
