// Stand-in for the host platform: a multi-basedata field (rows with fbasedataid).
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    public MulBasedataProp(String name, int ordinal, String baseEntity) {
        super(name, ordinal, "mulbasedata", baseEntity, null);
    }
}
