// Stand-in for the host platform: the view of a bill form (new or stored bill, bill status).
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Store;

public class BillView extends FormView implements IBillView {
    public BillView(MainEntityType meta, BillShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    private BillShowParameter billParam() {
        return (BillShowParameter) param;
    }

    @Override
    protected DynamicObject createData() {
        Object pk = billParam().getPkId();
        DynamicObject data;
        if (Store.toId(pk) != 0L) {
            data = Store.load(meta.getName(), pk);
            if (data == null) {
                throw new KDBizException("数据不存在或已被删除。");
            }
            if (param.getStatus() == null) {
                param.setStatus(OperationStatus.VIEW);
            }
        } else {
            data = Store.newObject(meta.getName());
            if (param.getStatus() == null) {
                param.setStatus(OperationStatus.ADDNEW);
            }
        }
        if (billParam().getBillStatus() == null) {
            billParam().setBillStatus(BillOperationStatus.valueOf(param.getStatus().name()));
        }
        return data;
    }

    @Override
    protected String statusText() {
        return param.getStatus() + " " + billParam().getBillStatus();
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billParam().setBillStatus(status);
        reportStatus();
    }

    @Override
    protected void afterStored() {
        if (billParam().getBillStatus() == BillOperationStatus.ADDNEW) {
            billParam().setBillStatus(BillOperationStatus.EDIT);
        }
        super.afterStored();
    }

    @Override
    protected boolean asksToSave(boolean skipNoField) {
        DynamicObject data = model.getDataEntity();
        DataEntityState state = data.getDataEntityState();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!state.isBizChanged(p.getOrdinal())) {
                continue;
            }
            String type = ((FieldProp) p).getType();
            if (skipNoField && ("key".equals(type) || "id".equals(type))) {
                continue;
            }
            return true;
        }
        return false;
    }
}
