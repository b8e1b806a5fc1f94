/*
 * Drives the list of dispatch change applications: it pins the avatar and name columns, sorts rows
 * by creation time, and replaces the list-level submit, unsubmit and delete operations with its
 * own flows. beforeDoOperation cancels the platform operation for those three keys and calls
 * submitBills, unSubmitBills or deleteBills. Each of these loads the selected records through
 * initData and validates them with the change-record validator service. When validation yields
 * more than one context, handleBills and showMulConfirmPage open a modal confirm page with counts
 * and export data. With exactly one, the first error is shown, or the record is submitted at once,
 * or a confirm dialog is shown whose callback id routes confirmCallBack to unSubmitBill or
 * deleteBill. A hyperlink click opens the record read-only after checking that it still exists.
 */
package kd.hr.ham.formplugin.web.change;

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
import kd.hr.ham.business.domain.repository.bill.RecordChangeRepository;
import kd.hr.ham.business.domain.service.bill.IDisChangeRecordValidatorService;
import kd.hr.ham.business.domain.service.bill.IRecordChangeBillService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.util.ExcelUtils;
import kd.hr.ham.common.dispatch.utils.AppLogUtils;
import kd.hr.ham.formplugin.web.common.DispatchBillListCommon;
import kd.hr.ham.formplugin.web.common.DispatchListPluginCommon;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class DispatchChangeRecordListPlugin extends HRDynamicListBasePlugin implements DispatchListPluginCommon {

    /**
     * Records the JSON form of the submit and unsubmit operation results for diagnosis.
     */
    private static final Log log = LogFactory.getLog(DispatchChangeRecordListPlugin.class);

    /**
     * 回调Id
     **/
    private static final String CALLBACK_KEY_DELETE = "callback_delete";

    /**
     * Callback id of the single-record unsubmit confirm dialog; confirmCallBack compares against
     * it to decide whether to run unSubmitBill.
     */
    private static final String CALLBACK_KEY_UNSUBMIT = "callback_unSubmit";

    /**
     * Operation keys that beforeDoOperation compares with the key of the triggered operation, so
     * each value must match the configured list operation exactly, spelling included.
     */
    static final String OP_DONOTING_SUBMITLIST = "donoting_submitlist";
    static final String OP_DONOTHING_UNSUBMITLIST = "donothing_unsubmitlist";
    static final String OP_DONOTHING_DELETELIST = "donothing_deletelist";
    /**
     * List field key of the avatar column, pinned in beforeCreateListColumns together with
     * person.name.
     */
    public static final String PERSON_HEADSCULPTURE = "person.headsculpture";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Every list column is checked, and only the two person columns are marked fixed; other
        // columns keep their default setting.
        for (IListColumn listColumn : listColumns) {
            String fieldName = listColumn.getListFieldKey();
            // 头像和姓名列固定
            if (HRStringUtils.equals(fieldName, PERSON_HEADSCULPTURE)
                    || HRStringUtils.equals(fieldName, "person.name")) {
                listColumn.setFixed(true);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Set after super.setFilter, so ascending creation time replaces any ordering applied
        // earlier and the oldest records come first.
        setFilterEvent.setOrderBy("createtime asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the event source is always a FormOperate; any other source type would throw
        // ClassCastException here.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 校验列表是否过期，如：已经被删除等场景
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Sized for four entries although only the three intercepted keys are added.
        Set<String> operateKeys = Sets.newHashSetWithExpectedSize(4);
        operateKeys.add(OP_DONOTING_SUBMITLIST);
        operateKeys.add(OP_DONOTHING_UNSUBMITLIST);
        operateKeys.add(OP_DONOTHING_DELETELIST);
        // 列表界面，提交，撤销，删除等操作时提示数据已经不存在，请刷新页面
        if (selectedRows.size() == 1 && operateKeys.contains(operateKey)) {
            // Casts the primary key to Long, so the list's key type must be Long for this check to
            // work.
            Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            boolean exists = RecordChangeRepository.getInstance().isExists(id);
            if (!exists) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                        "DispatchChangeRecordListPlugin_2", "hr-ham-formplugin",new Object[0]));
                // Cancelling here stops both the platform operation and the custom flow in the
                // switch below.
                args.setCancel(true);
                return;
            }
        }
        // 比较勾选的数据的时候，是否超过最大数量，动态表格中的数量
        if (DispatchBillListCommon.getInstance().batchOpMax((ListView) this.getView(), args, operateKey,
                RecordChangeRepository.getInstance()))
            return;
        // 通用实现
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The bill form id of the list is passed to the validators, which check each record
        // against that form.
        String billFormId = listShowParameter.getBillFormId();

        // Each intercepted key runs its own flow and then cancels the event, so the platform does
        // not execute the operation itself; any other key passes through unchanged.
        switch (operateKey) {
            case OP_DONOTING_SUBMITLIST:
                submitBills(billFormId);
                args.setCancel(true);
                break;
            case OP_DONOTHING_UNSUBMITLIST:
                unSubmitBills(billFormId);
                args.setCancel(true);
                break;
            case OP_DONOTHING_DELETELIST:
                deleteBills(billFormId);
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 如果操作结果失败，则不进入后续分支
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        switch (args.getOperateKey()) {
            // After a successful apply operation, opens an empty change-application form in a new
            // page, captioned with the localized title.
            case "donothing_apply": // 新增变更申请
                BillShowParameter parameter = new BillShowParameter();
                DispatchPageUtil.showNewAddPage(this.getView(), parameter, "ham_dispatchrecordchg",ResManager.loadKDString("新增外派变更申请",
                        "DispatchChangeRecordListPlugin_4", "hr-ham-formplugin",new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * 批量提交
     *
     * @param billFormId 业务表单Id
     */
    private void submitBills(String billFormId) {
        // Loads only the selected records; the validator returns one context per record it checks,
        // each carrying its validation result.
        DynamicObject[] bills = initData();
        List<DyObjValidateContext> dyObjValidateContexts = IDisChangeRecordValidatorService.getInstance()
                .batchSubmitValidate(Arrays.asList(bills), billFormId);
        // With several contexts, submission is handed over to the commit confirm page, which
        // receives the ids of the records that passed.
        if (dyObjValidateContexts.size() > 1) {
            // 提交确认
            String caption = ResManager.loadKDString("提交确认",
                    "DispatchBillListCommon_4", "hr-ham-formplugin",new Object[0]);
            handleBills(dyObjValidateContexts, "ham_commitconfirm",
                    ResManager.loadKDString("提交",
                            "DispatchChangeRecordListPlugin_11","hr-ham-formplugin", new Object[0]),
                    caption);
        } else if (dyObjValidateContexts.size() == 1) {
            // 只有一个，单个提交, 进行校验完成，进行提交
            List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
                    .filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                    .collect(Collectors.toList());
            if (!errors.isEmpty()) {//校验拦截
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
                return;
            }
            // 单据提交
            submitBill();
        }
    }

    /**
     * 批量撤销
     *
     * @param billFormId 业务表单Id
     */
    private void unSubmitBills(String billFormId) {
        DynamicObject[] bills = initData();
        List<DyObjValidateContext> dyObjValidateContexts = IDisChangeRecordValidatorService.getInstance()
                .batchUnSubmitValidate(Arrays.asList(bills), billFormId);
        // Same split as submitBills, but several records go to the cancel confirm page.
        if (dyObjValidateContexts.size() > 1) {
            // 撤销确认
            String caption = ResManager.loadKDString("撤销确认",
                    "DispatchBillListCommon_12", "hr-ham-formplugin",new Object[0]);
            handleBills(dyObjValidateContexts, "ham_cancelconfirm",
                    ResManager.loadKDString("撤销",
                            "DispatchChangeRecordListPlugin_5","hr-ham-formplugin", new Object[0]),
                    caption);
        } else if (dyObjValidateContexts.size() == 1) {
            // 只有一个，单个撤销, 进行校验完成，进行二次确认
            List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
                    .filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                    .collect(Collectors.toList());
            if (!errors.isEmpty()) {//校验拦截
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
                return;
            }
            // 二次确认
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("选中的数据撤销后流程将回到“待提交”，是否继续？",
                                    "DispatchChangeRecordListPlugin_6", "hr-ham-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_UNSUBMIT, this));

        }
    }

    /**
     * 批量删除
     *
     * @param billFormId 业务表单Id
     */
    private void deleteBills(String billFormId) {
        DynamicObject[] bills = initData();
        List<DyObjValidateContext> dyObjValidateContexts = IDisChangeRecordValidatorService.getInstance()
                .batchDeleteValidate(Arrays.asList(bills), billFormId);
        // 校验和二次确认
        if (dyObjValidateContexts.size() > 1) {
            // 删除确认
            String caption = ResManager.loadKDString("删除确认",
                    "DispatchBillListCommon_13", "hr-ham-formplugin",new Object[0]);
            handleBills(dyObjValidateContexts, "ham_deleteconfirm",
                    ResManager.loadKDString("删除",
                            "DispatchChangeRecordListPlugin_9", "hr-ham-formplugin",new Object[0]),
                    caption);
        } else if (dyObjValidateContexts.size() == 1) {
            // 只有一个，单个删除, 进行校验完成，进行二次确认
            List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
                    .filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                    .collect(Collectors.toList());
            if (!errors.isEmpty()) {//校验拦截
                this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
                return;
            }
            // 二次确认
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("选中的记录删除后将无法恢复，是否继续？",
                                    "DispatchChangeRecordListPlugin_10", "hr-ham-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_DELETE, this));
        }
    }

    /**
     * 处理单据
     *
     * @param dyObjValidateContexts 校验后的结果
     * @param confirmPageId         确认页面id
     * @param keyword               关键词
     * @param caption               弹框标题
     */
    private void handleBills(List<DyObjValidateContext> dyObjValidateContexts, String confirmPageId, String keyword,
                             String caption) {
        // 不符合的数据
        List<DyObjValidateContext> errors = new ArrayList<>();
        // 符合的数据
        List<Long> successIds = new ArrayList<>();
        // Splits the contexts by validation result: any context with at least one result counts as
        // failing, and the rest contribute their record id.
        for (DyObjValidateContext dyObjValidateContext : dyObjValidateContexts) {
            if (dyObjValidateContext.getValidatorContext().getValidateResult().size() > 0) {
                errors.add(dyObjValidateContext);
            } else {
                successIds.add(dyObjValidateContext.getDynamicObject().getLong("id"));
            }
        }
        // The full context list is passed along with the errors, so the page gets totals for both
        // groups and export rows for every record.
        showMulConfirmPage(dyObjValidateContexts, errors, successIds.toArray(), confirmPageId, keyword, caption);
    }

    /**
     * 弹出二次确认页面
     *
     * @param dyObjValidateContexts 总共的数量
     * @param errors                不符合的数据
     * @param ids                   符合的数据id
     * @param confirmPageId         确认页面id
     * @param keyWord               关键词
     * @param caption               弹框标题
     */
    private void showMulConfirmPage(List<DyObjValidateContext> dyObjValidateContexts,
                                    List<DyObjValidateContext> errors, Object[] ids, String confirmPageId, String keyWord, String caption) {
        Map<String, Object> params = new HashMap<>(8);
        // Example: 5 contexts with 2 failing give sumlabel 5, incongruentlabel 2 and
        // coincidentlabel 3.
        params.put("sumlabel", dyObjValidateContexts.size());
        params.put("incongruentlabel", errors.size());
        params.put("coincidentlabel", dyObjValidateContexts.size() - errors.size());
        // The file name combines the operation keyword with today's date in yyyyMMdd form
        // (BASIC_ISO_DATE).
        params.put("filename", String.format(ResManager.loadKDString("变更申请%1$s确认数据_%2$s",
                "DispatchChangeRecordListPlugin_7", "hr-ham-formplugin",new Object[0]), keyWord,
                LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
        // Header and data rows for the exportable confirm sheet; the data is built from every
        // context, both passing and failing.
        params.put("headDataList", ExcelUtils.initDisChangeConfirmExcelHead(keyWord));
        params.put("exportDataList",
                ExcelUtils.initDisChangeConfirmExportData(dyObjValidateContexts));
        // Only the ids of records that passed validation are handed to the confirm page.
        params.put("ids", ids);
        String secondConfirmExportName = String.format(ResManager.loadKDString("批量%1$s变更申请处理结果_%2$s",
                "DispatchChangeRecordListPlugin_8", "hr-ham-formplugin",new Object[0]), keyWord,
                LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        params.put("secondconfirm_exporttitle", secondConfirmExportName);
        params.put("caption", caption);

        // Opens the confirm page given by confirmPageId as a modal form, with all parameters
        // collected above.
        DispatchPageUtil.showFormViewOfModal(this.getView(), confirmPageId, params);
    }

    /**
     * 初始化数据
     *
     * @return 符合条件的数据
     */
    private DynamicObject[] initData() {
        // Uses the current list selection, so every flow works on whatever rows are checked at the
        // time it is called.
        ListSelectedRowCollection listSelectedData = getSelectedRows();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        // Only these properties are loaded for validation, and the records are queried by an id-in
        // filter over the selected keys.
        String queryProperties =
                "id,ermanfile,billno,billstatus,changestatus," + "dispatchrecord,org";
        return RecordChangeRepository.getInstance()
                .query(queryProperties, new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * 二次确认弹框回调
     *
     * @param callBackEvent MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent callBackEvent) {
        super.confirmCallBack(callBackEvent);
        String callBackId = callBackEvent.getCallBackId();
        // Runs the action only when the callback id matches and the user chose Yes; any other id
        // or answer simply refreshes the list.
        if (CALLBACK_KEY_UNSUBMIT.equals(callBackId) && callBackEvent.getResult() == MessageBoxResult.Yes) {
            unSubmitBill();
        } else if (CALLBACK_KEY_DELETE.equals(callBackId) && callBackEvent.getResult() == MessageBoxResult.Yes) {
            deleteBill();
        } else {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 单个提交业务操作
     */
    private void submitBill() {
        OperateOption operateOption = OperateOption.create();
        // The variable named id carries the list's bill form id, not a record primary key.
        operateOption.setVariableValue("id", ((IListView) getView()).getBillFormId());
        // 执行提交操作
        OperationResult operationResult = this.getView().invokeOperation("submit", operateOption);
        log.info("dispatch submit operationResult: [{}]", JSON.toJSONString(operationResult));

        if (operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        } else {
            boolean needWfAssignPersons = operationResult.isNeedWfAssignPersons();
            String errorMsg;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // The first error or validation message takes precedence; the result's general message
            // is used only when no such info exists.
            if (allErrorOrValidateInfo.isEmpty()) {
                errorMsg = operationResult.getMessage();
            } else {
                errorMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            }

            // 获取不到操作结果错误信息，并且需要指定流程参与者，则不弹出操作失败信息，后台会弹出【自身流程参与者指定】页面
            if (HRStringUtils.isEmpty(errorMsg) && needWfAssignPersons) {
                return;
            }

            // Falls back step by step: the default text, then the result message when there are no
            // error infos, and finally the first error info's message whenever one exists.
            String errorMessage = ResManager.loadKDString("提交失败",
                    "DispatchChangeRecordListPlugin_13", "hr-ham-formplugin",new Object[0]);
            List<IOperateInfo> errInfoList = operationResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(errInfoList) && HRStringUtils.isNotEmpty(operationResult.getMessage())) {
                errorMessage = operationResult.getMessage();
            }
            if (!CollectionUtils.isEmpty(errInfoList)) {
                errorMessage = errInfoList.get(0).getMessage();
            }
            getView().showErrorNotification(errorMessage);
        }
        // Refreshes after a failed submit as well, so the list shows the current status of the
        // record.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 单个撤销业务操作
     */
    private void unSubmitBill() {
        // Reads the selection at the time the dialog is answered, not the records validated before
        // the dialog opened.
        ListSelectedRowCollection listSelectedRowCollection = getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // 执行撤销操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit",
                ((IListView) getView()).getBillFormId(), primaryKeyValues, OperateOption.create());
        log.info("dispatch unsubmit operationResult: [{}]", JSON.toJSONString(operationResult));
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("撤销成功",
                            "DispatchBillListPlugin_12", "hr-ham-formplugin",new Object[0]));
        } else {
            String errorMessage = ResManager.loadKDString("撤销失败",
                    "DispatchBillListPlugin_13", "hr-ham-formplugin",new Object[0]);
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // The first error message replaces the default text only when it is non-empty.
            if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                String message = allErrorOrValidateInfo.get(0).getMessage();
                if (HRStringUtils.isNotEmpty(message)) {
                    errorMessage = message;
                }
            }
            getView().showErrorNotification(errorMessage);
        }
        // Refreshes after both success and failure.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 单个删除业务操作
     */
    private void deleteBill() {
        ListSelectedRowCollection listSelectedRowCollection = getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();

        // 删除校验，只处理第一个相关的异常场景
        DynamicObject[] bills = initData();
        List<DyObjValidateContext> dyObjValidateContexts = IDisChangeRecordValidatorService.getInstance()
                .batchDeleteValidate(Arrays.asList(bills), billFormId);
        List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
                .filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
                .collect(Collectors.toList());
        if (!errors.isEmpty()) {//校验拦截
            this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
            return;
        }

        // 删除操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", billFormId, primaryKeyValues,
                OperateOption.create());
        // When handleOpResult returns true, the method stops here, so neither the log entry nor
        // the success message is written.
        if (handleOpResult(getView(), operationResult)) {
            return;
        }

        // 记录删除操作
        AppLogUtils.recordLog(billFormId, OP_DONOTHING_DELETELIST, listSelectedRowCollection.get(0).getBillNo(),
                ResManager.loadKDString(Lang.zh_CN, "删除", "DispatchChangeRecordListPlugin_19",
                        "hr-ham-formplugin", new Object[0]));

        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功",
                        "DispatchChangeRecordListPlugin_14", "hr-ham-formplugin",new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    /**
     * 变更申请列表点击详情超链接事件
     *
     * @param args HyperLinkClickArgs
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        log.info("dispatch change billListHyperLinkClick");
        // Cancels the default hyperlink handling so the custom page below opens instead.
        args.setCancel(true);
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = evt.getCurrentRow();
        Object pk = currentRow.getPrimaryKeyValue();

        // A record deleted since the list loaded produces only a tip notification, and no page
        // opens.
        boolean exists = RecordChangeRepository.getInstance().isExists(pk);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "DispatchChangeRecordListPlugin_15", "hr-ham-formplugin",new Object[0]));
            return;
        }

        // Loads the full record to get the person's name for the caption.
        DynamicObject dispatchRecordChangeBill =
                IRecordChangeBillService.getInstance().queryOneDispatchChange((Long) pk);

        String caption = String.format(ResManager.loadKDString("外派变更申请-%s",
                "DispatchChangeRecordListPlugin_22", "hr-ham-formplugin",new Object[0]),
                dispatchRecordChangeBill.getString("person.name"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setCaption(caption);
        parameter.setPkId(pk);
        // Appending the key to the list's page id gives each record its own page id, for example
        // page id P and key 1001 give P1001.
        parameter.setPageId(this.getView().getPageId() + pk);
        // Opens the form read-only in view status.
        parameter.setStatus(OperationStatus.VIEW);
        DispatchPageUtil.showNewAddPage(this.getView(), parameter, "ham_dispatchrecordchg", caption);
    }
}
