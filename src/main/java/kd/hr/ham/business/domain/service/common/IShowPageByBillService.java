/*
 * Declares builders of page parameter maps for the embedded head and comparison pages of dispatch,
 * return and change bills. Each builder takes the bill and its form id, and getInstance resolves
 * the implementation through ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 单据页内嵌页面（单据头、信息对比）的页面参数
 */
public interface IShowPageByBillService {

    static IShowPageByBillService getInstance() {
        return ServiceFactory.getService(IShowPageByBillService.class);
    }

    /**
     * 单据头：单据编号、单据状态、审批状态、人员姓名、创建日期
     */
    Map<String, Object> buildBillHeadParams(DynamicObject bill, String billFormId);

    /**
     * 外派单：派出信息与派入（未派入时为计划派入）信息对比
     */
    Map<String, Object> buildCompareInfo(DynamicObject bill, String billFormId);

    /**
     * 派返单：外派信息与派返信息对比
     */
    Map<String, Object> buildCompareBackInfo(DynamicObject bill, String billFormId);

    /**
     * 变更单：变更前后的外派类型、结束日期、时长对比
     */
    Map<String, Object> buildCompareChangeInfo(DynamicObject bill, String billFormId);

    /**
     * 变更单：主任职与外派任职对比
     */
    Map<String, Object> buildCompareDispatchInfo(DynamicObject bill, String billFormId);
}
