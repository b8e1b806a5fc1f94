/*
 * Declares the return-bill operations: lookups by key and by employment file, initial-value maps
 * for the two form areas, and termination. terminateValidate reports the states that block
 * termination, while terminate writes the terminated state without checking again. getInstance
 * goes through ServiceFactory, which resolves it to impl.DispatchBackBillServiceImpl.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 外派派返申请服务
 */
public interface IDispatchBackBillService {

    static IDispatchBackBillService getInstance() {
        return ServiceFactory.getService(IDispatchBackBillService.class);
    }

    /**
     * 按主键查询派返单，不存在时为null
     */
    DynamicObject queryOneDispatchBack(Long pk);

    /**
     * 外派档案进行中（待提交、待重新提交、已提交、审批中）的派返单，没有时为null
     */
    DynamicObject queryOnGoingByErManFile(long ermanFileId);

    /**
     * 外派记录 -> 派返单外派（派入）信息区域的初始值（上级、负责人除外）
     */
    Map<String, Object> buildRecordAreaParam(DynamicObject recordObj);

    /**
     * 主任职档案卡片字段 -> 派返单派返信息区域的初始值（上级、负责人除外）
     */
    Map<String, Object> buildBackAreaParam(Map<String, Object> cardFields);

    /**
     * 终止校验：已终止、已审批通过的单据不可终止
     */
    DyObjValidateContext terminateValidate(DynamicObject bill);

    /**
     * 终止派返单：派返状态、审批状态改为“已终止”，记录终止原因并保存，单据状态不变
     */
    void terminate(DynamicObject bill, Object reason);
}
