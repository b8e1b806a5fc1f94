/*
 * Opens platform forms for dispatch bills (new tab, modal, inside a container) and builds the
 * "ham_listresult" result dialog shown after batch operations. Each result flow picks a header
 * list for its bill kind, turns the success and fail bills into one row map per bill with a
 * matching build helper, and passes counts, labels, file name, rows and header to getResultPage as
 * custom parameters of a modal form. The caller then sets a close callback and caption and shows
 * it. Success rows are always appended before failure rows. Three row shapes exist: dispatch
 * in/out, dispatch back and change record. The submit path is different: it re-queries successes
 * by primary key and takes failures from a validation map.
 */
package kd.hr.ham.formplugin.web.common;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.ham.common.dispatch.utils.CollUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 派遣工具类，用于组装表头和数据
 */
public class DispatchPageUtil {


    /**
     * 功能描述: 打开新增页
     */
    public static void showNewAddPage(IFormView view, FormShowParameter parameter, String formId, String caption) {
        // The caller's parameter object is changed in place, so any caption, form id or show type
        // it already held is overwritten before the form opens.
        parameter.setCaption(caption);
        parameter.setFormId(formId);
        // MainNewTabPage opens the form as a new main tab rather than a dialog, whatever open
        // style the caller had set.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 功能描述: 打开模态页
     */
    public static void showFormViewOfModal(IFormView view, String formId, Map<String, Object> params) {
        FormShowParameter showParameter = new FormShowParameter();
        // params must not be null, since get is called on it directly; a caption entry, when
        // present, must be a String or the cast below throws ClassCastException.
        Object caption = params.get("caption");
        if (!Objects.isNull(caption)) {
            showParameter.setCaption((String) caption);
        }
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole params map becomes the custom parameters, so the "caption" entry is also
        // passed on to the opened form along with everything else.
        showParameter.setCustomParams(params);
        view.showForm(showParameter);
    }

    /**
     * 功能描述: 在指定容器中打开表单
     */
    public static void showPageInContainer(IFormView view, String formId, String targetKey, Map<String, Object> customs) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // InContainer needs the target key below to name a container control on the current view;
        // the form is rendered there instead of in a new tab or dialog.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // Custom parameters are set only when HRObjectUtils.isEmpty rejects the map, so a null or
        // empty map leaves the parameter's own defaults alone.
        if (!HRObjectUtils.isEmpty(customs)) {
            showParameter.setCustomParams(customs);
        }
        view.showForm(showParameter);
    }

    /**
     * 二次确认
     */
    public static void showSecondConfirm(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult,
                                         String secondConfirmExportName, String billFormId, Map<String, String> failId2ErrorMsg) {
        // A missing "success" or "fail" key is treated as an empty list, so the count shown for
        // that side becomes "0" instead of throwing.
        List<DynamicObject> success = Optional.ofNullable(operationResult.get("success")).orElseGet(() -> new ArrayList<>());
        List<DynamicObject> fail = Optional.ofNullable(operationResult.get("fail")).orElseGet(() -> new ArrayList<>());
        // The header decides which columns the result page exports; its keys must match the keys
        // buildExportInfo writes into each row map.
        List<HRExportHeadObject> headDataList = getAuditHeadDataList(billFormId);
        // The "unchecked information" text is the default reason for failed rows, and it is used
        // only when failId2ErrorMsg is null or empty.
        List<Map<String, Object>> exportDataList = getTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        // The first argument is the work number, passed as an empty string. The counts are
        // converted to strings because getResultPage stores them as text parameters.
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(success.size()),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"),
                String.valueOf(fail.size()), ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"),
                secondConfirmExportName, exportDataList, headDataList);
        // The callback action id equals the result form id, so the plugin's close handler can tell
        // this dialog apart from other forms it opened.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 派返二次确认
     */
    public static void showDisBackSecondConfirm(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult,
                                                String secondConfirmExportName, String billFormId, Map<String, String> failId2ErrorMsg) {
        List<DynamicObject> success = Optional.ofNullable(operationResult.get("success")).orElseGet(() -> new ArrayList<>());
        List<DynamicObject> fail = Optional.ofNullable(operationResult.get("fail")).orElseGet(() -> new ArrayList<>());
        // Same flow as showSecondConfirm, but with the dispatch-back header and row builder, so
        // rows carry "backstatus" instead of the in/out status columns.
        List<HRExportHeadObject> headDataList = getDisBackAuditHeadDataList(billFormId);
        List<Map<String, Object>> exportDataList = getDisBackTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(success.size()),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"),
                String.valueOf(fail.size()), ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"),
                secondConfirmExportName, exportDataList, headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 人员派遣-变更记录-申请审核二次确认
     */
    public static void showDisChangeRecordConfirm(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult,
                                                  String secondConfirmExportName, String billFormId, Map<String, String> failId2ErrorMsg) {
        List<DynamicObject> success = Optional.ofNullable(operationResult.get("success")).orElseGet(ArrayList::new);
        List<DynamicObject> fail = Optional.ofNullable(operationResult.get("fail")).orElseGet(ArrayList::new);
        // Same flow again, using the change-record header and row builder, so rows carry
        // "changestatus" as the status column.
        List<HRExportHeadObject> headDataList = getDisChangeRecordAuditHeadDataList(billFormId);
        List<Map<String, Object>> exportDataList = getDisChangeRecordTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(success.size()),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"),
                String.valueOf(fail.size()), ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"),
                secondConfirmExportName, exportDataList, headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    public static void showSubmitSecondConfirm(AbstractBillPlugIn plugin, Pair<List<DynamicObject>, List<DynamicObject>> sucAndFailDynamics,
                                               Map<DynamicObject, List<String>> subValidate, String billFormId) {
        // The pair is expected to come from getSucAndFailDynamics over the same map as
        // subValidate, so the failure count matches the failure rows built from subValidate.
        List<DynamicObject> success = sucAndFailDynamics.getLeft();
        List<DynamicObject> fail = sucAndFailDynamics.getRight();
        // The header is built through getAuditHeadDataList, so only "ham_dispatchin" gets the
        // in-status column and every other form id gets the out-status column.
        List<HRExportHeadObject> headDataList = getAuditHeadDataList(billFormId);
        // Unlike the other flows, success rows here come from a fresh query and failure reasons
        // from the validation messages, not from an id-to-message map.
        List<Map<String, Object>> exportDataList = getTemplateExportDataListSubmit(sucAndFailDynamics, subValidate);
        // The export file name is derived from the form id and today's date, not supplied by the
        // caller.
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(success.size()),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"),
                String.valueOf(fail.size()), ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"),
                getSubmitFileName(billFormId), exportDataList, headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    private static String getSubmitFileName(String formId) {
        // BASIC_ISO_DATE gives an eight-digit year-month-day string with no separators, taken from
        // the server's default clock and zone.
        String dateFormat = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String tip;
        // Only "ham_dispatchout" gets the dispatch-out wording; any other form id, including null,
        // falls to the dispatch-in wording.
        if (HRStringUtils.equals(formId, "ham_dispatchout")) {
            tip = ResManager.loadKDString("批量提交派出申请处理结果_{0}", "DispatchPageUtil_4", "hr-ham-formplugin");
        } else {
            tip = ResManager.loadKDString("批量提交派入申请处理结果_{0}", "DispatchPageUtil_5", "hr-ham-formplugin");
        }
        // MessageFormat puts the date string into the {0} placeholder of the localized template.
        return MessageFormat.format(tip, dateFormat);
    }

    /**
     * 返回待导出数据表头
     */
    public static List<HRExportHeadObject> getAuditHeadDataList(String billFormId) {
        // Columns are added in display order: name, work number, organization, one approval
        // status, bill status, result and reason.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "DispatchPageUtil_6", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("worknumber", ResManager.loadKDString("工号", "DispatchPageUtil_7", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人事管理组织", "DispatchPageUtil_8", "hr-ham-formplugin")));
        // Rows from buildExportInfo carry both "instatus" and "outstatus", but this header lists
        // only one of them, chosen by form id.
        if (HRStringUtils.equals("ham_dispatchin", billFormId)) {
            headdatalist.add(new HRExportHeadObject("instatus", ResManager.loadKDString("派入审批状态", "DispatchPageUtil_9", "hr-ham-formplugin")));
        } else {
            headdatalist.add(new HRExportHeadObject("outstatus", ResManager.loadKDString("派出审批状态", "DispatchPageUtil_10", "hr-ham-formplugin")));
        }
        headdatalist.add(new HRExportHeadObject("billstatus", ResManager.loadKDString("单据状态", "DispatchPageUtil_11", "hr-ham-formplugin")));
        // "isSuccess" and "reason" are filled by the row builders from the label and the reason
        // rules passed to them.
        headdatalist.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "DispatchPageUtil_12", "hr-ham-formplugin")));
        return headdatalist;
    }

    /**
     * 功能描述: 人员派遣-派返二次确认表头
     */
    public static List<HRExportHeadObject> getDisBackAuditHeadDataList(String billFormId) {
        // Same column order as the dispatch header, with the dispatch-back approval status in the
        // fourth position; billFormId does not change the result here.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "DispatchPageUtil_6", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("worknumber", ResManager.loadKDString("工号", "DispatchPageUtil_7", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人事管理组织", "DispatchPageUtil_8", "hr-ham-formplugin")));
        // "backstatus" must match the key buildDisBackExportInfo writes.
        headdatalist.add(new HRExportHeadObject("backstatus", ResManager.loadKDString("派返审批状态", "DispatchPageUtil_15", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("billstatus", ResManager.loadKDString("单据状态", "DispatchPageUtil_11", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "DispatchPageUtil_12", "hr-ham-formplugin")));
        return headdatalist;
    }

    /**
     * 功能描述: 人员派遣-变更记录-变更申请审核二次确认表头
     */
    public static List<HRExportHeadObject> getDisChangeRecordAuditHeadDataList(String billFormId) {
        // Same column layout, with the change approval status in the fourth position; billFormId
        // does not affect the list.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "DispatchPageUtil_6", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("worknumber", ResManager.loadKDString("工号", "DispatchPageUtil_7", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人事管理组织", "DispatchPageUtil_8", "hr-ham-formplugin")));
        // "changestatus" must match the key buildDisChangeRecordExportInfo writes.
        headdatalist.add(new HRExportHeadObject("changestatus", ResManager.loadKDString("变更审批状态", "DispatchPageUtil_16", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("billstatus", ResManager.loadKDString("单据状态", "DispatchPageUtil_11", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "DispatchPageUtil_12", "hr-ham-formplugin")));
        return headdatalist;
    }

    /**
     * 返回成功和失败的dy
     */
    public static Pair<List<DynamicObject>, List<DynamicObject>> getSucAndFailDynamics(Map<DynamicObject, List<String>> operationResult) {
        // Bills are split by their validation messages: for example {A: [], B: ["msg"]} gives left
        // [A] and right [B]. Order within each list follows the map's iteration order.
        List<DynamicObject> success = Lists.newArrayList();
        List<DynamicObject> fail = Lists.newArrayList();
        for (Map.Entry<DynamicObject, List<String>> resEntry : operationResult.entrySet()) {
            DynamicObject resKey = resEntry.getKey();
            List<String> resVal = resEntry.getValue();
            // Whatever CollUtils.isEmpty accepts as empty counts as a pass; any message at all
            // puts the bill in the fail list.
            if (CollUtils.isEmpty(resVal)) {// 没有校验错误
                success.add(resKey);
            } else {
                fail.add(resKey);
            }
        }
        // Left holds successes and right holds failures; showSubmitSecondConfirm and
        // getTemplateExportDataListSubmit read the pair in that order.
        return Pair.of(success, fail);
    }

    /**
     * 功能描述: 组装成功和失败的导出数据
     */
    public static List<Map<String, Object>> getTemplateExportDataList(Map<String, List<DynamicObject>> source,
                                                                      String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>();
        // Either key may be missing; buildExportInfo treats a null list as empty, so no rows are
        // added for that side.
        List<DynamicObject> success = source.get("success");
        List<DynamicObject> fail = source.get("fail");
        // Success rows get an empty reason, because a null id map makes the builder keep the ""
        // default.
        buildExportInfo(success, exportdatalist, ResManager.loadKDString("操作成功", "DispatchPageUtil_13", "hr-ham-formplugin"), "", null);
        // Failure rows are appended after all success rows, so the exported sheet lists successes
        // first.
        buildExportInfo(fail, exportdatalist, ResManager.loadKDString("操作失败", "DispatchPageUtil_14", "hr-ham-formplugin"), defaultFailReason, failId2ErrorMsg);
        return exportdatalist;
    }

    public static List<Map<String, Object>> getDisBackTemplateExportDataList(Map<String, List<DynamicObject>> source,
                                                                             String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>();
        List<DynamicObject> success = source.get("success");
        List<DynamicObject> fail = source.get("fail");
        // Mirrors getTemplateExportDataList with the dispatch-back row shape; success reasons are
        // "" and failures follow the same reason rules.
        buildDisBackExportInfo(success, exportdatalist, ResManager.loadKDString("操作成功", "DispatchPageUtil_13", "hr-ham-formplugin"), "", null);
        buildDisBackExportInfo(fail, exportdatalist, ResManager.loadKDString("操作失败", "DispatchPageUtil_14", "hr-ham-formplugin"), defaultFailReason, failId2ErrorMsg);
        return exportdatalist;
    }

    /**
     * 功能描述: 人员派遣-变更记录-变更申请审核，组装成功和失败的数据到表头对应字段中
     */
    public static List<Map<String, Object>> getDisChangeRecordTemplateExportDataList(Map<String, List<DynamicObject>> source,
                                                                                     String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>();
        List<DynamicObject> success = source.get("success");
        List<DynamicObject> fail = source.get("fail");
        // Same success-then-failure order, using the change-record row shape.
        buildDisChangeRecordExportInfo(success, exportdatalist, ResManager.loadKDString("操作成功", "DispatchPageUtil_13", "hr-ham-formplugin"), "", null);
        buildDisChangeRecordExportInfo(fail, exportdatalist, ResManager.loadKDString("操作失败", "DispatchPageUtil_14", "hr-ham-formplugin"), defaultFailReason, failId2ErrorMsg);
        return exportdatalist;
    }

    public static List<Map<String, Object>> getTemplateExportDataListSubmit(Pair<List<DynamicObject>, List<DynamicObject>> source
            , Map<DynamicObject, List<String>> subValidate) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>();
        // Only the primary keys of the successful bills are passed on; the objects themselves are
        // not used to build rows.
        Object[] objects = source.getLeft().stream().map(obj -> obj.getPkValue()).toArray();
        // 按主键从库中重新查询成功的单据
        DynamicObject[] successObjs = IDispatchBillService.getInstance().queryDispatch(objects);
        // Uses the array overload of buildExportInfo, which always writes an empty reason.
        buildExportInfo(successObjs, exportdatalist, ResManager.loadKDString("操作成功", "DispatchPageUtil_13", "hr-ham-formplugin"));
        // Failure rows come from the validation map's entries, each with its joined messages as
        // the reason.
        buildExportFailInfo(source.getRight(), exportdatalist, ResManager.loadKDString("操作失败", "DispatchPageUtil_14", "hr-ham-formplugin"), subValidate);
        return exportdatalist;
    }


    private static void buildExportInfo(List<DynamicObject> source, List<Map<String, Object>> exportdatalist,
                                          String isSuccess, String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        // A null list is replaced by an empty one, so the loop body, including source.size()
        // below, never runs against a null source.
        List<DynamicObject> bills = Optional.ofNullable(source).orElseGet(() -> new ArrayList<>());
        for (DynamicObject dynamicObject : bills) {
            // The size is only an initial capacity hint and does not affect the map's content;
            // each row gets its own map.
            Map<String, Object> map = new HashMap<>(source.size());
            map.put("name", dynamicObject.getString("ermanfile.name"));
            map.put("worknumber", dynamicObject.getString("ermanfile.number"));
            // Every bill must have a non-null "org" reference, otherwise getString is called on
            // null and the whole export fails.
            map.put("org", dynamicObject.getDynamicObject("org").getString("name"));
            // Each enum getName turns the stored status code into its display name for the sheet.
            map.put("billstatus", DispatchAuditStatusEnum.getName(dynamicObject.getString("billstatus")));
            // Both in and out statuses are always written; the header chosen by form id decides
            // which one is listed.
            map.put("instatus", DispatchInStatusEnum.getName(dynamicObject.getString("instatus")));
            map.put("outstatus", DispatchOutStatusEnum.getName(dynamicObject.getString("outstatus")));
            map.put("isSuccess", isSuccess);
            // Reason rule: the default is kept only when failId2ErrorMsg is null or empty. Any
            // non-empty map replaces it with the lookup by the bill's "id" as a string, for
            // example map {"101": "x"} and id 101 gives "x".
            String reason = defaultFailReason;
            if (null != failId2ErrorMsg && failId2ErrorMsg.size() > 0) {
                reason = failId2ErrorMsg.get(dynamicObject.getString("id"));
            }
            map.put("reason", reason);
            exportdatalist.add(map);
        }

    }


    /**
     * The dispatch-back row builder. It follows the same null and reason rules as
     * buildExportInfo.
     */
    private static void buildDisBackExportInfo(List<DynamicObject> source, List<Map<String, Object>> exportdatalist,
                                                 String isSuccess, String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        // Null becomes an empty list, as in buildExportInfo, so a missing side adds no rows.
        List<DynamicObject> bills = Optional.ofNullable(source).orElseGet(() -> new ArrayList<>());
        for (DynamicObject dynamicObject : bills) {
            Map<String, Object> map = new HashMap<>(source.size());
            map.put("name", dynamicObject.getString("ermanfile.name"));
            map.put("worknumber", dynamicObject.getString("ermanfile.number"));
            map.put("org", dynamicObject.getDynamicObject("org").getString("name"));
            map.put("billstatus", DispatchAuditStatusEnum.getName(dynamicObject.getString("billstatus")));
            // The dispatch-back status is the only column that differs from the dispatch row; in
            // and out statuses are not written.
            map.put("backstatus", DispatchBackStatusEnum.getName(dynamicObject.getString("backstatus")));
            map.put("isSuccess", isSuccess);
            // The same reason rule applies: a non-empty id map overrides defaultFailReason with
            // the lookup by id string.
            String reason = defaultFailReason;
            if (null != failId2ErrorMsg && failId2ErrorMsg.size() > 0) {
                reason = failId2ErrorMsg.get(dynamicObject.getString("id"));
            }
            map.put("reason", reason);
            exportdatalist.add(map);
        }

    }

    /**
     * 功能描述: 组装变更记录的成功或失败数据，用于二次确认结果展示。
     */
    private static void buildDisChangeRecordExportInfo(List<DynamicObject> source, List<Map<String, Object>> exportdatalist,
                                                         String isSuccess, String defaultFailReason, Map<String, String> failId2ErrorMsg) {
        // Null becomes an empty list, so a missing "success" or "fail" entry contributes no rows.
        List<DynamicObject> bills = Optional.ofNullable(source).orElseGet(() -> new ArrayList<>());
        for (DynamicObject dynamicObject : bills) {
            Map<String, Object> map = new HashMap<>(source.size());
            map.put("name", dynamicObject.getString("ermanfile.name"));
            map.put("worknumber", dynamicObject.getString("ermanfile.number"));
            map.put("org", dynamicObject.getDynamicObject("org").getString("name"));
            map.put("billstatus", DispatchAuditStatusEnum.getName(dynamicObject.getString("billstatus")));
            // "changestatus" is decoded with RecordChangeStatusEnum, matching the change-record
            // header.
            map.put("changestatus", RecordChangeStatusEnum.getName(dynamicObject.getString("changestatus")));
            map.put("isSuccess", isSuccess);
            // Same reason rule as the other list builders: the default is used only when the id
            // map is null or empty.
            String reason = defaultFailReason;
            if (null != failId2ErrorMsg && failId2ErrorMsg.size() > 0) {
                reason = failId2ErrorMsg.get(dynamicObject.getString("id"));
            }
            map.put("reason", reason);
            exportdatalist.add(map);
        }

    }

    private static void buildExportInfo(DynamicObject[] source, List<Map<String, Object>> exportdatalist, String isSuccess) {
        // Null is replaced by an empty array, and source.length is only read inside the loop, so a
        // null result adds nothing.
        DynamicObject[] dynamicObjects = Optional.ofNullable(source).orElseGet(() -> new DynamicObject[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The array length only sizes the map; it has no bearing on the keys written.
            Map<String, Object> map = new HashMap<>(source.length);
            map.put("name", dynamicObject.getString("ermanfile.name"));
            map.put("worknumber", dynamicObject.getString("ermanfile.number"));
            map.put("org", dynamicObject.getDynamicObject("org").getString("name"));
            map.put("billstatus", DispatchAuditStatusEnum.getName(dynamicObject.getString("billstatus")));
            map.put("instatus", DispatchInStatusEnum.getName(dynamicObject.getString("instatus")));
            map.put("outstatus", DispatchOutStatusEnum.getName(dynamicObject.getString("outstatus")));
            map.put("isSuccess", isSuccess);
            // Re-queried successes always get an empty reason; no message lookup is done on this
            // path.
            map.put("reason", "");
            exportdatalist.add(map);
        }
    }

    private static void buildExportFailInfo(List<DynamicObject> source, List<Map<String, Object>> exportdatalist, String isSuccess, Map<DynamicObject, List<String>> validate) {
        // Rows come from the validation map in its iteration order, not from the source list, and
        // the map itself must not be null.
        validate.forEach((key, val) -> {
            // Entries whose message list counts as empty are skipped, so bills that passed
            // validation never appear as failures.
            if (!CollUtils.isEmpty(val)) {
                // A fixed capacity is used because there is no source size to size each row from.
                Map<String, Object> map = new HashMap<>(16);
                map.put("name", key.getString("ermanfile.name"));
                map.put("worknumber", key.getString("ermanfile.number"));
                // As with the other builders, each failing key needs a non-null "org" reference.
                map.put("org", key.getDynamicObject("org").getString("name"));
                map.put("billstatus", DispatchAuditStatusEnum.getName(key.getString("billstatus")));
                map.put("instatus", DispatchInStatusEnum.getName(key.getString("instatus")));
                map.put("outstatus", DispatchOutStatusEnum.getName(key.getString("outstatus")));
                map.put("isSuccess", isSuccess);
                // Messages are joined with no separator, so ["a", "b"] becomes "ab" in the reason
                // column.
                map.put("reason", String.join("",val));
                exportdatalist.add(map);
            }
        });
    }


    /**
     * 功能描述: 组织二次确认返回页
     *
     * @param successPerson       成功人数
     * @param successOperation    成功提示
     * @param failPerson          失败人数
     * @param failOperation       失败提示
     * @param excelName           excel文件名称
     * @param exportDataList      导出数据；excel的每行数据
     * @param headDataList        导出excel的表头
     */
    public static FormShowParameter getResultPage(String workNumber, String successPerson, String successOperation
            , String failPerson, String failOperation, String excelName, List<Map<String, Object>> exportDataList
            , List<HRExportHeadObject> headDataList) {
        // Builds, but does not show, the result dialog; callers add the close callback and caption
        // and then call showForm.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The target key is set together with the Modal show type; the platform decides how it is
        // used for modal forms.
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId("ham_listresult");
        // These custom-parameter keys are the contract with the "ham_listresult" form; renaming
        // any of them means the result page no longer finds the value.
        formShowParameter.setCustomParam("successperson", successPerson);
        formShowParameter.setCustomParam("successoperation", successOperation);
        // Every caller in this utility passes an empty work number.
        formShowParameter.setCustomParam("worknumber", workNumber);
        formShowParameter.setCustomParam("failperson", failPerson);
        formShowParameter.setCustomParam("failoperation", failOperation);
        formShowParameter.setCustomParam("excelname", excelName);
        // The row list and header list are handed over as custom parameters so the result page can
        // build its Excel export from them.
        formShowParameter.setCustomParam("exportdatalist", exportDataList);
        formShowParameter.setCustomParam("headdatalist", headDataList);
        return formShowParameter;
    }

    /**
     * 删除功能二次确认返回结果
     *
     * @param plugin                  当前插件
     * @param operationResult         明细信息map，包含了成功和失败信息
     * @param successNum              成功数量
     * @param failNum                 失败数量
     * @param secondConfirmExportName 导出文件名称
     * @param billFormId              当前页面id
     * @param failId2ErrorMsg         失败信息，<id,失败信息>
     */
    public static void showSecondConfirmForDelete(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult,
                                                  int successNum, int failNum, String secondConfirmExportName, String billFormId,
                                                  Map<String, String> failId2ErrorMsg) {
        // Unlike showSecondConfirm, the counts come from the caller, so they can differ from the
        // number of rows built from operationResult.
        List<HRExportHeadObject> headDataList = getAuditHeadDataList(billFormId);
        List<Map<String, Object>> exportDataList = getTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        // successNum and failNum are shown as given, converted to strings.
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(successNum),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"), String.valueOf(failNum),
                ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"), secondConfirmExportName, exportDataList,
                headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 功能描述: 人员派遣-派返删除明细信息返回二次确认结果
     */
    public static void showDisBackSecondConfirmForDelete(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult, int successNum, int failNum, String secondConfirmExportName, String billFormId, Map<String, String> failId2ErrorMsg) {
        // Delete variant of the dispatch-back flow: dispatch-back header and rows, with
        // caller-supplied counts.
        List<HRExportHeadObject> headDataList = getDisBackAuditHeadDataList(billFormId);
        List<Map<String, Object>> exportDataList = getDisBackTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        // The counts come from the parameters, not from the list sizes.
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(successNum),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"), String.valueOf(failNum),
                ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"), secondConfirmExportName, exportDataList,
                headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 功能描述: 人员派遣-变更记录-变更申请删除明细信息返回二次确认结果
     */
    public static void showDisChangeRecordSecondConfirmForDelete(AbstractBillPlugIn plugin, Map<String, List<DynamicObject>> operationResult, int successNum, int failNum, String secondConfirmExportName, String billFormId, Map<String, String> failId2ErrorMsg) {
        // Delete variant of the change-record flow: change-record header and rows, with counts
        // taken from the caller.
        List<HRExportHeadObject> headDataList = getDisChangeRecordAuditHeadDataList(billFormId);
        List<Map<String, Object>> exportDataList = getDisChangeRecordTemplateExportDataList(operationResult,
                ResManager.loadKDString("该人员还有未检测通过的信息", "DispatchPageUtil_0", "hr-ham-formplugin"), failId2ErrorMsg);
        // As in the other delete variants, the shown counts are independent of the rows built from
        // operationResult.
        FormShowParameter formShowParameter = getResultPage("", String.valueOf(successNum),
                ResManager.loadKDString("操作成功", "DispatchPageUtil_1", "hr-ham-formplugin"), String.valueOf(failNum),
                ResManager.loadKDString("操作失败", "DispatchPageUtil_2", "hr-ham-formplugin"), secondConfirmExportName, exportDataList,
                headDataList);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "ham_listresult"));
        formShowParameter.setCaption(ResManager.loadKDString("操作结果", "DispatchPageUtil_3", "hr-ham-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

}
