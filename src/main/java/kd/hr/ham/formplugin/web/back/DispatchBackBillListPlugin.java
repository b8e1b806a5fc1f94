/*
 * Drives the list page of dispatch-back applications: it pins the person.headsculpture and
 * person.name columns, keeps only rows whose genbytermrecord is 1, and takes over the batch
 * submit, unsubmit and delete buttons. For those buttons beforeDoOperation cancels the platform
 * operation, reloads the selected bills through initData and runs the matching batch validator.
 * Several validation results open a modal confirm page built by handleBills and
 * showMulConfirmPage, while a single result either shows its first error or goes ahead. A single
 * submit runs at once through submitBill, whereas a single unsubmit or delete first shows a
 * message box whose callback id routes confirmCallBack to unSubmitBill or deleteBill. Hyperlink
 * clicks open the bill read-only, and a successful apply operation opens a new bill page.
 */
package kd.hr.ham.formplugin.web.back;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.util.ExcelUtils;
import kd.hr.ham.common.dispatch.utils.AppLogUtils;
import kd.hr.ham.formplugin.web.common.DispatchBillListCommon;
import kd.hr.ham.formplugin.web.common.DispatchListPluginCommon;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class DispatchBackBillListPlugin extends HRDynamicListBasePlugin implements DispatchListPluginCommon {
    private static final Log log = LogFactory.getLog(DispatchBackBillListPlugin.class);
    /**
     * 批量删除、提交、撤销弹窗按钮事件
     */
    private static final String CALLBACK_KEY_DELETE = "callback_delete";
    /**
     * Callback id of the single-row unsubmit message box; confirmCallBack compares against it to
     * decide whether to run unSubmitBill.
     */
    private static final String CALLBACK_KEY_UNSUBMIT = "callback_unSubmit";
    /**
     * Operate keys of the three list buttons handled by this plugin; beforeDoOperation cancels
     * their default execution and runs its own batch logic instead.
     */
    static final String OP_DONOTING_SUBMITLIST = "donoting_submitlist";
    static final String OP_DONOTHING_UNSUBMITLIST = "donothing_unsubmitlist";
    static final String OP_DONOTHING_DELETELIST = "donothing_deletelist";
    /**
     * List field key of the person head picture column, pinned together with person.name so both
     * stay visible when the grid scrolls sideways.
     */
    public static final String PERSON_HEADSCULPTURE = "person.headsculpture";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Every column is checked; only the two person columns are fixed, and all others keep the
        // layout set by the parent.
        for (IListColumn listColumn: listColumns) {
            String fieldName = listColumn.getListFieldKey();
            if (HRStringUtils.equals(fieldName, PERSON_HEADSCULPTURE) || HRStringUtils.equals(fieldName, "person.name")) {
                listColumn.setFixed(true);
            }
        }
    }

    /**
     * 前端列表入参设置
     * @param setFilterEvent 列表SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Only records generated from a termination record (genbytermrecord = "1") appear in this
        // list; the condition is appended to whatever filters the parent already added.
        QFilter termRecordFilter = new QFilter("genbytermrecord", "=", "1");
        setFilterEvent.getQFilters().add(termRecordFilter);

        // Newest back date first; rows sharing a back date fall back to creation time, oldest
        // first, so their order is stable.
        setFilterEvent.setOrderBy("backdate desc,createtime asc");
    }

    /**
     * 提交、撤销、删除操作逻辑
     * @param args 操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 判断数据是否存在
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The set only gates the existence check below; other operations skip it.
        Set<String> operateKeys = Sets.newHashSetWithExpectedSize(4);
        operateKeys.add(OP_DONOTING_SUBMITLIST);
        operateKeys.add(OP_DONOTHING_UNSUBMITLIST);
        operateKeys.add(OP_DONOTHING_DELETELIST);
        // The existence check is done only when exactly one row is selected, so the user gets a
        // refresh hint instead of a validator error for a row deleted elsewhere; with several
        // rows, missing bills simply drop out of the query in initData.
        if (selectedRows.size() == 1 && operateKeys.contains(operateKey)) {
            // The cast assumes the list primary key is a Long.
            Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            if (!DispatchBackRepository.getInstance().isExists(id)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "DispatchBackBillListPlugin_2", "hr-ham-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // When the shared helper returns true it has already dealt with the operation (such as a
        // selection over the batch limit), so none of the batch handling below runs.
        if (DispatchBillListCommon.getInstance()
            .batchOpMax((ListView)this.getView(), args, operateKey, DispatchBackRepository.getInstance())) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        switch (operateKey) {

            // 批量提交操作
            case OP_DONOTING_SUBMITLIST: {
                submitBills(billFormId);
                // Cancelling stops the platform from running the button's own operation after the
                // custom handling; without it the list would run a second, unvalidated action.
                args.setCancel(true);
                break;
            }
            case OP_DONOTHING_UNSUBMITLIST: {
                unSubmitBills(billFormId);
                args.setCancel(true);
                break;
            }
            case OP_DONOTHING_DELETELIST: {
                deleteBills(billFormId);
                args.setCancel(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 申请操作成功后打开新增页面
     * @param args 操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null or failed result means the operation did not go through, so no follow-up page is
        // opened.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            // Only the apply button leads to a follow-up: a new ham_dispback bill opened as a new
            // page with a localized caption.
            case "donothing_apply": {
                DispatchPageUtil.showNewAddPage(this.getView(), new BillShowParameter(), "ham_dispback",
                    ResManager.loadKDString("新增外派派返申请", "DispatchBackBillListPlugin_4", "hr-ham-formplugin", new Object[0]));
                break;
            }
            default:
                break;
        }
    }

    /**
     * 批量提交
     */
    private void submitBills(String billFormId) {
        DynamicObject[] bills = initData();
        // The validator returns one context per loaded bill, each holding the bill and its
        // validation messages; the count decides the path below, and an empty list (nothing
        // loaded) does nothing.
        List<DyObjValidateContext> dyObjValidateContexts = IDispatchBackValidatorService.getInstance().batchSubmitValidate(Arrays.asList(bills), billFormId);
        // More than one bill goes to the ham_commitconfirm page, where passing and failing bills
        // are listed together for a second confirmation.
        if (dyObjValidateContexts.size() > 1) {
            String caption =  ResManager.loadKDString("提交确认", "DispatchBillListCommon_4", "hr-ham-formplugin", new Object[0]);
            handleBills(dyObjValidateContexts, "ham_commitconfirm", ResManager.loadKDString("提交", "DispatchBackBillListPlugin_11", "hr-ham-formplugin", new Object[0]), caption);
        } else if (dyObjValidateContexts.size() == 1) {
            // With exactly one context the filter yields either that context or nothing, so errors
            // holds at most one entry.
            List<DyObjValidateContext> errors =
                    dyObjValidateContexts.stream().filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                            .collect(Collectors.toList());
            if (!errors.isEmpty()) {
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
            } else {
                // 单条直接提交
                submitBill();
            }
        }
    }

    /**
     * 批量撤销
     */
    private void unSubmitBills(String billFormId) {
        DynamicObject[] bills = initData();
        // Same branching as submitBills, except that a single valid bill must first be confirmed;
        // the answer arrives in confirmCallBack under CALLBACK_KEY_UNSUBMIT.
        List<DyObjValidateContext> dyObjValidateContexts = IDispatchBackValidatorService.getInstance().batchUnSubmitValidate(Arrays.asList(bills), billFormId);
        if (dyObjValidateContexts.size() > 1) {
            String caption =  ResManager.loadKDString("撤销确认", "DispatchBillListCommon_12", "hr-ham-formplugin", new Object[0]);
            handleBills(dyObjValidateContexts, "ham_cancelconfirm", ResManager.loadKDString("撤销", "DispatchBackBillListPlugin_5", "hr-ham-formplugin", new Object[0]), caption);
        } else if (dyObjValidateContexts.size() == 1) {
            List<DyObjValidateContext> errors =
                    dyObjValidateContexts.stream().filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                            .collect(Collectors.toList());
            if (!errors.isEmpty()) {
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("选中的数据撤销后流程将回到“待提交”，是否继续？", "DispatchBackBillListPlugin_6", "hr-ham-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_UNSUBMIT, this));
            }
        }
    }

    /**
     * 批量删除
     */
    private void deleteBills(String billFormId) {
        DynamicObject[] bills = initData();
        // Same branching as unSubmitBills; for a single valid bill the delete callback key is
        // registered, and deleteBill validates again after the user confirms.
        List<DyObjValidateContext> dyObjValidateContexts = IDispatchBackValidatorService.getInstance().batchDeleteValidate(Arrays.asList(bills), billFormId);
        if (dyObjValidateContexts.size() > 1) {
            String caption =  ResManager.loadKDString("删除确认", "DispatchBillListCommon_13", "hr-ham-formplugin", new Object[0]);
            handleBills(dyObjValidateContexts, "ham_deleteconfirm", ResManager.loadKDString("删除", "DispatchBackBillListPlugin_9", "hr-ham-formplugin", new Object[0]), caption);
        } else if (dyObjValidateContexts.size() == 1) {
            List<DyObjValidateContext> errors =
                    dyObjValidateContexts.stream().filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                            .collect(Collectors.toList());
            if (!errors.isEmpty()) {
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("选中的记录删除后将无法恢复，是否继续？", "DispatchBackBillListPlugin_10", "hr-ham-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_DELETE, this));
            }
        }
    }

    /**
     * 弹出二次确认单据
     */
    private void handleBills(List<DyObjValidateContext> dyObjValidateContexts, String confirmPageId, String keyword, String caption) {
        // Splits the contexts into failing ones and the ids of passing ones; only passing ids are
        // handed to the confirm page, but every context is still exported. For example, five bills
        // with two failures give two errors and three ids.
        List<DyObjValidateContext> errors = new ArrayList<>();
        List<Long> successIds = new ArrayList<>();
        for (DyObjValidateContext dyObjValidateContext : dyObjValidateContexts) {
            if (dyObjValidateContext.getValidatorContext().getValidateResult().size() > 0) {
                errors.add(dyObjValidateContext);
            } else {
                successIds.add(dyObjValidateContext.getDynamicObject().getLong("id"));
            }
        }
        // The full context list is passed as well so the page can show totals and export every
        // bill, not just the failures.
        showMulConfirmPage(dyObjValidateContexts, errors, successIds.toArray(), confirmPageId, keyword, caption);
    }

    /**
     * 弹出二次提交单据多条情况
     */
    private void showMulConfirmPage(List<DyObjValidateContext> dyObjValidateContexts, List<DyObjValidateContext> errors,
                                    Object[] ids, String confirmPageId, String keyWord, String caption) {
        Map<String, Object> params = new HashMap<>(8);
        // Counters shown on the confirm page: total, failing and passing. With five bills and two
        // failures these are 5, 2 and 3.
        params.put("sumlabel", dyObjValidateContexts.size());
        params.put("incongruentlabel", errors.size());
        params.put("coincidentlabel", dyObjValidateContexts.size() - errors.size());
        // Export file name built from the action word and today's date in yyyyMMdd form, e.g. the
        // word for submit followed by 20240131.
        params.put("filename",
                String.format(ResManager.loadKDString("派返申请%1$s确认数据_%2$s", "DispatchBackBillListPlugin_7", "hr-ham-formplugin", new Object[0]),
                        keyWord,
                        LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
        params.put("headDataList", ExcelUtils.initDisBackConfirmExcelHead(keyWord));
        params.put("exportDataList", ExcelUtils.initDisBackConfirmExportData(dyObjValidateContexts));
        // Ids of the bills that passed validation; an array, empty when every bill failed.
        params.put("ids", ids);
        String secondConfirmExportName =
                String.format(ResManager.loadKDString("批量%1$s派返申请处理结果_%2$s", "DispatchBackBillListPlugin_8", "hr-ham-formplugin", new Object[0]), keyWord,
                        LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        params.put("secondconfirm_exporttitle", secondConfirmExportName);
        params.put("caption", caption);
        // The page opens modally with these parameters, so the action on the passing bills is
        // carried out by the confirm page, not by this plugin.
        DispatchPageUtil.showFormViewOfModal(this.getView(), confirmPageId, params);
    }

    /**
     * 获取所选行单据信息
     */
    private DynamicObject[] initData() {
        // The selected rows are re-read from the repository so that validation sees current status
        // fields, not the values cached in the grid.
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        // Only these fields are loaded; the validators receive exactly these properties.
        String queryProperties = "id,ermanfile,billno,billstatus,backstatus,dispatchrecord,org";
        return DispatchBackRepository.getInstance()
                .query(queryProperties, new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * 确认弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Each branch needs both the matching callback id and a Yes answer; the else branch also
        // catches a No or a cancel on either box and just refreshes the list.
        if (CALLBACK_KEY_UNSUBMIT.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            unSubmitBill();
        } else if (CALLBACK_KEY_DELETE.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteBill();
        } else {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 提交
     */
    private void submitBill() {
        OperateOption operateOption = OperateOption.create();
        // Passes the list's bill form id to the submit operation as the variable named id.
        operateOption.setVariableValue("id", ((IListView)this.getView()).getBillFormId());
        // Runs the submit operation bound to this list view against its current selection, not
        // through OperationServiceHelper.
        OperationResult operationResult = this.getView().invokeOperation("submit", operateOption);
        log.info("dispatch submit operationResult: [{}]", JSON.toJSONString(operationResult));
        if (operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        } else {
            boolean needWfAssignPersons = operationResult.isNeedWfAssignPersons();
            String errorMsg;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // The first error or validation info wins; the plain result message is used only when
            // there are no infos.
            if (allErrorOrValidateInfo.isEmpty()) {
                errorMsg = operationResult.getMessage();
            } else {
                errorMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            }
            // A failure with no message but a request for workflow assignees is left alone so the
            // platform can ask for the assignee by hand; this path also skips the final refresh.
            if (HRStringUtils.isEmpty(errorMsg) && needWfAssignPersons) {
                // 拦截工作流指派节点错误，手工指派
                return;
            }

            // Generic failure text stays only when neither an info entry nor a non-empty result
            // message is available.
            String errorMessage =
                    ResManager.loadKDString("提交失败", "DispatchBackBillListPlugin_12", "hr-ham-formplugin", new Object[0]);
            List<IOperateInfo> errInfoList = operationResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(errInfoList) && HRStringUtils.isNotEmpty(operationResult.getMessage())) {
                errorMessage = operationResult.getMessage();
            }
            if (!CollectionUtils.isEmpty(errInfoList)) {
                errorMessage = errInfoList.get(0).getMessage();
            }
            this.getView().showErrorNotification(errorMessage);
        }
        // Reached after a success and after an error notification, so the grid always shows the
        // bills' new status.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 撤销
     */
    private void unSubmitBill() {
        ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // Unsubmit runs as a service operation on the primary keys selected now, which may differ
        // from the rows validated before the message box if the selection changed.
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("unsubmit", ((IListView)this.getView()).getBillFormId(), primaryKeyValues,
                OperateOption.create());
        log.info("dispatch unsubmit operationResult: [{}]", JSON.toJSONString(operationResult));
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("撤销成功", "DispatchBillListPlugin_12", "hr-ham-formplugin", new Object[0]));
        } else {
            String errorMessage =
                ResManager.loadKDString("撤销失败", "DispatchBackBillListPlugin_13", "hr-ham-formplugin", new Object[0]);
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // The first info's message replaces the generic failure text only when it is
            // non-empty.
            if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                String message = allErrorOrValidateInfo.get(0).getMessage();
                if (HRStringUtils.isNotEmpty(message)) {
                    errorMessage = message;
                }
            }
            this.getView().showErrorNotification(errorMessage);
        }
        // Refreshes whether unsubmit succeeded or failed, so the list reflects any partial change.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 删除
     */
    private void deleteBill() {
        ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();

        // 删除限制
        DynamicObject[] bills = initData();
        List<DyObjValidateContext> dyObjValidateContexts = IDispatchBackValidatorService.getInstance().batchDeleteValidate(Arrays.asList(bills), billFormId);
        List<DyObjValidateContext> errors =
                dyObjValidateContexts.stream().filter(context -> context.getValidatorContext().getValidateResult().size() > 0).collect(
                        Collectors.toList());
        if (!errors.isEmpty()) {
            this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
            return;
        }

        OperationResult operationResult =
            OperationServiceHelper.executeOperate("delete", billFormId, primaryKeyValues, OperateOption.create());
        // The helper from DispatchListPluginCommon decides from the result whether to stop; when
        // it returns true, no log, success message or refresh follows.
        if (handleOpResult(this.getView(), operationResult)) {
            return;
        }

        // In this file the delete callback is registered only when validation produced a single
        // context, so the first selected row's bill number names the deleted bill. The log text is
        // loaded in the zh_CN locale whatever the user's language.
        AppLogUtils.recordLog(billFormId, "donothing_deletelist", listSelectedRowCollection.get(0).getBillNo(),
            ResManager.loadKDString(Lang.zh_CN, "删除", "DispatchBackBillListPlugin_19", "hr-ham-formplugin", new Object[0]));
        this.getView().showSuccessNotification(
            ResManager.loadKDString("删除成功", "DispatchBackBillListPlugin_14", "hr-ham-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    /**
     * 列表单据链接点击，查看单据
     * @param args 超链接参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        log.info("dispatch back billListHyperLinkClick");
        // The platform's own hyperlink handling is cancelled so the bill opens with the caption
        // and page settings built below.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        Object pk = currentRow.getPrimaryKeyValue();

        // A bill deleted since the list was loaded only gets a tip to refresh, so
        // queryOneDispatchBack is never called for a missing key.
        if (!DispatchBackRepository.getInstance().isExists(pk)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "DispatchBackBillListPlugin_15", "hr-ham-formplugin", new Object[0]));
            return;
        }

        DynamicObject dynamicObject = IDispatchBackBillService.getInstance().queryOneDispatchBack(
            (Long)pk);
        // Caption is the localized prefix with the person's name filled in, so each open tab names
        // its employee.
        String caption = String.format(ResManager.loadKDString("外派派返申请-%s", "DispatchBackBillListPlugin_22", "hr-ham-formplugin", new Object[0]),
                dynamicObject.getString("person.name"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setCaption(caption);
        parameter.setPkId(pk);
        // The page id is the list page id with the primary key appended, e.g. page id abc and key
        // 123 give abc123, so each bill gets its own page id.
        parameter.setPageId(this.getView().getPageId()+pk);
        // View status opens the bill read-only; any edits must be made from the bill form itself.
        parameter.setStatus(OperationStatus.VIEW);
        DispatchPageUtil.showNewAddPage(this.getView(), parameter, "ham_dispback", caption);
    }

}
