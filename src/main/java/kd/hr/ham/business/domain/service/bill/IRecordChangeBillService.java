/*
 * Declares the change-bill operations: lookup by key, lookup of a still-processing bill for a
 * dispatch record, and termination. terminateValidate names the states that block termination, and
 * terminate writes the terminated state. getInstance resolves through ServiceFactory to
 * impl.RecordChangeBillServiceImpl.
 */
package kd.hr.ham.business.domain.service.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 外派变更申请服务
 */
public interface IRecordChangeBillService {

    static IRecordChangeBillService getInstance() {
        return ServiceFactory.getService(IRecordChangeBillService.class);
    }

    /**
     * 按主键查询变更单，不存在时为null
     */
    DynamicObject queryOneDispatchChange(Long pk);

    /**
     * 外派记录处理中（待提交、待重新提交、已提交、审批中）的变更单，没有时为null
     *
     * @param recordId 外派记录id（单据上保存的是该记录的 boid）
     */
    DynamicObject queryProcessingByRecord(long recordId);

    /**
     * 终止校验：已终止、已审批通过的单据不可终止
     */
    DyObjValidateContext terminateValidate(DynamicObject bill);

    /**
     * 终止变更单：变更状态、审批状态改为“已终止”，记录终止原因并保存，单据状态不变
     */
    void terminate(DynamicObject bill, Object reason);
}
