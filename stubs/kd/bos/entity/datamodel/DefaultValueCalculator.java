// Stand-in for the host platform: computes a field's default value (a basedata default gives its key).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;

public class DefaultValueCalculator {
    public DefaultValueCalculator(IDataModel model, DynamicObject dataEntity, int rowIndex) {
    }

    public Object getValue2(IDataModel model, DynamicObject dataEntity, IDataEntityProperty property, FieldDefValue defValue) {
        Object v = defValue == null ? null : defValue.getDefValue();
        return property instanceof FieldProp ? ((FieldProp) property).convert(v) : v;
    }
}
