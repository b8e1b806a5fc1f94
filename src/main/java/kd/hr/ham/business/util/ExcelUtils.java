/*
 * Builds the head and row data for the confirmation export shown before a batch operation on
 * dispatch, return or change bills. Each head builder goes through initHead and each data builder
 * through initRow, so the column keys line up. A bill counts as operable exactly when its
 * validator context holds no messages. The head and data calls for one form must use the same
 * status key, or the status column stays empty.
 */
package kd.hr.ham.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 列表批量操作二次确认页的导出表头与数据：每张单据一行，
 * 键 name 姓名、number 工号、org 人事管理组织、审批状态、billstatus 单据状态、result 是否可操作、reason 不可操作原因
 */
public class ExcelUtils {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ExcelUtils() {
    }

    /**
     * 外派单确认表头，派入单取派入审批状态，其余取派出审批状态
     */
    public static List<HRExportHeadObject> initDisBillConfirmExcelHead(String keyWord, String billFormId) {
        // Only "ham_dispatchin" uses instatus; any other form id, dispatch-out included, gets the
        // outstatus column.
        if (HRStringUtils.equals("ham_dispatchin", billFormId)) {
            return initHead(keyWord, "instatus",
                ResManager.loadKDString("派入审批状态", "ExcelUtils_0", "hr-ham-business"));
        }
        return initHead(keyWord, "outstatus", ResManager.loadKDString("派出审批状态", "ExcelUtils_1", "hr-ham-business"));
    }

    /**
     * Emits one row per context, in input order; an empty list gives an empty result. Pass the
     * billFormId used for the head so the status key matches.
     */
    public static List<Map<String, Object>> initDisBillConfirmExportData(List<DyObjValidateContext> contexts,
                                                                         String billFormId) {
        // Decided once for the whole batch, so every bill is treated as the same form.
        boolean isIn = HRStringUtils.equals("ham_dispatchin", billFormId);
        List<Map<String, Object>> rows = new ArrayList<>(contexts.size());
        for (DyObjValidateContext context : contexts) {
            DynamicObject bill = context.getDynamicObject();
            // For an in bill the instatus code is shown through DispatchInStatusEnum, otherwise
            // the outstatus code through DispatchOutStatusEnum.
            String status = isIn ? DispatchInStatusEnum.getName(bill.getString("instatus"))
                : DispatchOutStatusEnum.getName(bill.getString("outstatus"));
            rows.add(initRow(context, isIn ? "instatus" : "outstatus", status));
        }
        return rows;
    }

    /**
     * The return-bill head uses backstatus as its status column.
     */
    public static List<HRExportHeadObject> initDisBackConfirmExcelHead(String keyWord) {
        return initHead(keyWord, "backstatus", ResManager.loadKDString("派返审批状态", "ExcelUtils_2", "hr-ham-business"));
    }

    /**
     * Rows follow the input order, and each reads backstatus to match initDisBackConfirmExcelHead.
     */
    public static List<Map<String, Object>> initDisBackConfirmExportData(List<DyObjValidateContext> contexts) {
        List<Map<String, Object>> rows = new ArrayList<>(contexts.size());
        for (DyObjValidateContext context : contexts) {
            String status = DispatchBackStatusEnum.getName(context.getDynamicObject().getString("backstatus"));
            rows.add(initRow(context, "backstatus", status));
        }
        return rows;
    }

    /**
     * The change-bill head uses changestatus as its status column.
     */
    public static List<HRExportHeadObject> initDisChangeConfirmExcelHead(String keyWord) {
        return initHead(keyWord, "changestatus",
            ResManager.loadKDString("变更审批状态", "ExcelUtils_3", "hr-ham-business"));
    }

    /**
     * Each row reads changestatus to match initDisChangeConfirmExcelHead.
     */
    public static List<Map<String, Object>> initDisChangeConfirmExportData(List<DyObjValidateContext> contexts) {
        List<Map<String, Object>> rows = new ArrayList<>(contexts.size());
        for (DyObjValidateContext context : contexts) {
            String status = RecordChangeStatusEnum.getName(context.getDynamicObject().getString("changestatus"));
            rows.add(initRow(context, "changestatus", status));
        }
        return rows;
    }

    /**
     * Always seven columns in a fixed order: name, number, org, the status column, billstatus,
     * result, reason.
     */
    private static List<HRExportHeadObject> initHead(String keyWord, String statusKey, String statusName) {
        List<HRExportHeadObject> heads = new ArrayList<>(7);
        heads.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "ExcelUtils_4", "hr-ham-business")));
        heads.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "ExcelUtils_5", "hr-ham-business")));
        heads.add(new HRExportHeadObject("org",
            ResManager.loadKDString("人事管理组织", "ExcelUtils_6", "hr-ham-business")));
        heads.add(new HRExportHeadObject(statusKey, statusName));
        heads.add(new HRExportHeadObject("billstatus",
            ResManager.loadKDString("单据状态", "ExcelUtils_7", "hr-ham-business")));
        heads.add(new HRExportHeadObject("result",
            String.format(ResManager.loadKDString("是否可%s", "ExcelUtils_8", "hr-ham-business"), keyWord)));
        heads.add(new HRExportHeadObject("reason",
            String.format(ResManager.loadKDString("不可%s原因", "ExcelUtils_9", "hr-ham-business"), keyWord)));
        return heads;
    }

    /**
     * 一张单据一行，原因为全部校验信息，以换行分隔
     */
    private static Map<String, Object> initRow(DyObjValidateContext context, String statusKey, String statusName) {
        DynamicObject bill = context.getDynamicObject();
        // Any recorded message makes the bill non-operable.
        boolean pass = context.getValidatorContext().getValidateResult().isEmpty();
        Map<String, Object> row = new LinkedHashMap<>(8);
        // Name and number come through the ermanfile reference path, and org through org.name.
        row.put("name", bill.getString("ermanfile.name"));
        row.put("number", bill.getString("ermanfile.number"));
        row.put("org", bill.getString("org.name"));
        row.put(statusKey, statusName);
        row.put("billstatus", DispatchAuditStatusEnum.getName(bill.getString("billstatus")));
        row.put("result", pass ? ResManager.loadKDString("是", "ExcelUtils_10", "hr-ham-business")
            : ResManager.loadKDString("否", "ExcelUtils_11", "hr-ham-business"));
        // Joins every message with newlines; an operable bill gets "".
        row.put("reason", context.getValidatorContext().getValidateResultStr());
        return row;
    }
}
