/*
 * Shared data-access helper bound to the ham_dispatchout entity, reached only through getInstance;
 * updateDataOne passes an already loaded bill to the inherited updateOne.
 */
package kd.hr.ham.business.domain.repository.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 外派申请单仓储，派出与派入表单共用同一张单据
 */
public class DispatchBillRepository extends HRBaseServiceHelper {

    private static final DispatchBillRepository INSTANCE = new DispatchBillRepository();

    private DispatchBillRepository() {
        super("ham_dispatchout");
    }

    public static DispatchBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 更新一张已存在的单据
     */
    public void updateDataOne(DynamicObject bill) {
        updateOne(bill);
    }
}
