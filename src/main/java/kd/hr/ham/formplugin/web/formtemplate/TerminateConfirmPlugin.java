/*
 * Shows a confirmation dialog for ending a dispatch-related business process and, once the user
 * confirms, terminates the bill named in the dialog's custom parameters. The terminal_tip
 * parameter picks the dialog caption in preOpenForm and the instruction label text in
 * afterBindData. After a successful "ok" operation with a non-empty reason, afterDoOperation sends
 * the work to one of three handlers according to billFormId. Each handler runs a platform
 * operation, checks its errors, runs a termination validation and then terminates the bill. Each
 * then records an app log, notifies and refreshes the parent view, and closes the dialog.
 */
package kd.hr.ham.formplugin.web.formtemplate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.repository.bill.RecordChangeRepository;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.bill.IRecordChangeBillService;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.status.handler.DispatchBillStatusHandler;
import kd.hr.ham.business.domain.status.util.StatusHandleUtils;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.ham.common.dispatch.utils.AppLogUtils;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Dialog plugin; the click listener on the OK button lets the "ok" operation reach
 * afterDoOperation, where all termination work happens.
 */
public class TerminateConfirmPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(TerminateConfirmPlugin.class);

    /* 按钮标识 */
    private static final String BTN_OK = "btn_ok";

    /* 标题名 */
    public static final String TERMINAL_TIP = "terminal_tip";

    /**
     * Model field holding the termination reason; it is both the emptiness gate in
     * afterDoOperation and the text stored on the terminated bill.
     */
    private static final String KEY_ABANDONREASON = "desc";

    /**
     * Maps a terminal_tip value to the dialog caption; only three form ids have entries, so any
     * other value yields a null caption from get.
     */
    private final Map<String, String> TITLE_MAP = Maps.newHashMapWithExpectedSize(4);

    /**
     * Maps the same terminal_tip values to the instruction text shown in the "labelap" label; it
     * has the same keys as TITLE_MAP.
     */
    private final Map<String, String> TIP_MAP = Maps.newHashMapWithExpectedSize(4);

    /**
     * Both maps are filled per instance at construction, so the localized texts are loaded in the
     * language of the request that creates the plugin.
     */
    public TerminateConfirmPlugin() {
        TITLE_MAP.put("ham_dispatchout", ResManager.loadKDString("终止外派流程",
                "TerminateConfirmPlugin_4", "hr-ham-formplugin", new Object[0]));
        TITLE_MAP.put("ham_dispback", ResManager.loadKDString("终止派返流程",
                "TerminateConfirmPlugin_6", "hr-ham-formplugin", new Object[0]));
        TITLE_MAP.put("ham_dispatchrecordchg", ResManager.loadKDString("终止外派变更流程",
                "TerminateConfirmPlugin_7", "hr-ham-formplugin", new Object[0]));

        TIP_MAP.put("ham_dispatchout", ResManager.loadKDString("终止后人员的外派流程将全部终止，且不可撤销，如确认，请填写以下信息：",
                "TerminateConfirmPlugin_5", "hr-ham-formplugin", new Object[0]));
        TIP_MAP.put("ham_dispback", ResManager.loadKDString("终止后人员的派返流程将全部终止，且不可撤销，如确认，请填写以下信息：",
                "TerminateConfirmPlugin_8", "hr-ham-formplugin", new Object[0]));
        TIP_MAP.put("ham_dispatchrecordchg", ResManager.loadKDString(
                "终止后人员的外派变更流程将全部终止，且不可撤销，如确认，请填写以下信息：", "TerminateConfirmPlugin_9", "hr-ham-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on btn_ok is what routes the confirmation click through this plugin's
        // operation handling.
        Button btnOk = getControl(BTN_OK);
        btnOk.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The caption must be set before the form opens, so it is read from the show parameters
        // here; when terminal_tip is absent the default caption stays.
        Optional<String> terminalTip =
            Optional.ofNullable((String) formShowParameter.getCustomParam(TERMINAL_TIP));
        terminalTip.ifPresent(param -> formShowParameter.setCaption(TITLE_MAP.get(param)));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Optional<String> terminalTip =
            Optional.ofNullable((String) formShowParameter.getCustomParam(TERMINAL_TIP));
        // The label is a bound control, so its text is set after data binding instead of in
        // preOpenForm.
        terminalTip.ifPresent(param -> {
            Label label = this.getView().getControl("labelap");
            label.setText(TIP_MAP.get(param));
        });
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opr = afterDoOperationEventArgs.getOperationResult();
        // A failed operation ends here with nothing terminated, leaving the platform's own error
        // handling in place.
        if (!opr.isSuccess()) {
            return;
        }
        // Only the confirmation operation "ok" triggers termination; any other operation on this
        // dialog is ignored here.
        if (!HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "ok")) {
            return;
        }
        String desc = (String) this.getModel().getValue(KEY_ABANDONREASON);
        // An empty reason only shows a tip and returns, so the dialog stays open for the user to
        // fill it in and confirm again.
        if (HRStringUtils.isEmpty(desc)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写“终止原因说明”。", "TerminateConfirmPlugin_0", "hr-ham-formplugin", new Object[0]));
            return;
        }

        // The bill id, its form id and the caller's operation key are all supplied by the opener
        // through custom parameters; the key is used only for the app log.
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
        String operateKey = (String) getView().getFormShowParameter().getCustomParam("key");
        // Both inbound and outbound dispatch bills share one handler, because getOperateCode tells
        // the two apart by billFormId. A form id that matches none of the three branches does
        // nothing and leaves the dialog open.
        if (HRStringUtils.equals(billFormId, "ham_dispatchin")
                || HRStringUtils.equals(billFormId, "ham_dispatchout")) {
            terminateDispatchBill(id, billFormId, operateKey);
        }
        if (HRStringUtils.equals(billFormId, "ham_dispback")) {
            terminateDispatchBackBill(id, billFormId, operateKey);
        }
        if (HRStringUtils.equals(billFormId, "ham_dispatchrecordchg")) {
            terminateRecordChange(id, billFormId, operateKey);
        }
    }

    /**
     * 终止外派流程
     * @param id 单据id
     * @param billFormId 单据实体
     * @param operateKey 操作
     */
    private void terminateDispatchBill(Long id, String billFormId, String operateKey) {
        // Loads only the fields that the status handler, the validation, the person-change notice
        // and the final update read or write.
        String select = "id,billno,submitnoticstatus,stopnoticstatus,effectstatus,effecttime,disoutinorder,auditstatus,outstatus,instatus,dispatchstatus,terminatersn,ermanfile,startdate,billstatus,terminateuser,terminatetime";
        DynamicObject bill = DispatchBillRepository.getInstance().queryOne(select, id);

        // Runs "donothing_termination" on the bill before any change is made, so the platform's
        // validators for that operation can stop the termination.
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_termination", billFormId,
                new Long[] { id }, OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Only the first error is shown, and only when its message is non-empty; an error with an
        // empty message does not stop the flow.
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
            String message = allErrorOrValidateInfo.get(0).getMessage();
            if (HRStringUtils.isNotEmpty(message)){
                this.getView().showErrorNotification(message);
                return;
            }
        }
        // 执行终止校验
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(1);
        dynamicObjects.add(bill);
        List<DyObjValidateContext> dyObjValidateContexts = IDispatchValidatorService.getInstance().terminateValidate(
                dynamicObjects, billFormId);
        // One bill goes in, so one context is expected; the first context with any validation
        // result aborts with its combined result text.
        if (dyObjValidateContexts.size() == 1) {
            List<DyObjValidateContext> errors = dyObjValidateContexts.stream().filter(
                    context -> context.getValidatorContext().getValidateResult().size() > 0).collect(Collectors.toList());
            if (!errors.isEmpty()) {
                this.getView().showErrorNotification(
                        errors.get(0).getValidatorContext().getValidateResultStr());
                return;
            }
        }
        // 状态更新,单据的状态须按终止类型,调整为对应状态
        String operateCode = getOperateCode(billFormId, bill);
        String oldInStatus = bill.getString("instatus");
        String oldOutStatus = bill.getString("outstatus");
        StatusHandleUtils.handle(new DispatchBillStatusHandler(), operateCode, bill);
        // 原本为空的派入/派出状态保持为空
        if (HRStringUtils.isEmpty(oldInStatus)){
            bill.set("instatus",oldInStatus);
        }
        if (HRStringUtils.isEmpty(oldOutStatus)){
            bill.set("outstatus",oldOutStatus);
        }

        // 记录终止原因
        bill.set("terminatersn", String.valueOf(this.getModel().getValue(KEY_ABANDONREASON)));
        bill.set("terminateuser", RequestContext.get().getCurrUserId());
        bill.set("terminatetime", DispatchDateUtils.now());

        // 人员异动消息推送处理
        IDispatchPersonChangeService dispatchPersonChangeService = ServiceFactory
                .getService(IDispatchPersonChangeService.class);
        // The person-change notice is sent with the in-memory bill before the update persists it;
        // the true flag is passed through to the service unchanged.
        DynamicObject[] bills = { bill };
        dispatchPersonChangeService.executePersonChangeNotice(bills,
                PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO, true);

        // 更新单据
        DispatchBillRepository.getInstance().updateDataOne(bill);
        // 终止流程
        operationResult = OperationServiceHelper
                .executeOperate("discard", billFormId, new Long[] { id },
                        OperateOption.create());
        // The result of the "discard" workflow operation is only logged; a failure here does not
        // stop the app log, the success message or the close.
        LOG.info("Dispatch.terminate workflow id：{}，formId：{} result： {}，message：{}", id, billFormId, operationResult.isSuccess(),
                operationResult.getMessage());
        // 记录流程终止日志
        recordTerminateLog(billFormId, bill, operateKey);

        // 刷新界面
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("外派流程终止成功。", "TerminateConfirmPlugin_1", "hr-ham-formplugin", new Object[0]));
        // The parent list is refreshed so it shows the new status. The form action is sent to the
        // parent because the refresh was invoked on a view other than the current one.
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        // Returns "1" to the parent before closing, so a close callback on the parent can tell
        // that termination went through.
        this.getView().returnDataToParent("1");
        this.getView().close();
    }

    /**
     * 获取操作
     * @param billFormId 单据实体
     * @param bill 外派单据
     * @return 操作
     */
    private String getOperateCode(String billFormId, DynamicObject bill) {
        // Returns "" when the order matches neither enum value or the form id is neither dispatch
        // form. For example, an order equal to OUT_2_IN on "ham_dispatchin" yields
        // "out_fir_in_stop".
        String operateCode = "";
        // The four checks are mutually exclusive pairs of order and form, so at most one
        // assignment takes effect.
        if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), bill.getString("disoutinorder"))
                && HRStringUtils.equals("ham_dispatchout", billFormId)) {
            operateCode = "out_fir_out_stop";
        }
        if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), bill.getString("disoutinorder"))
                && HRStringUtils.equals("ham_dispatchin", billFormId)) {
            operateCode = "out_fir_in_stop";
        }
        if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), bill.getString("disoutinorder"))
                && HRStringUtils.equals("ham_dispatchout", billFormId)) {
            operateCode = "in_fir_out_stop";
        }
        if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), bill.getString("disoutinorder"))
                && HRStringUtils.equals("ham_dispatchin", billFormId)) {
            operateCode = "in_fir_in_stop";
        }
        return operateCode;
    }

    /**
     * 终止派返流程
     * @param id 单据id
     * @param billFormId 单据实体
     * @param operateKey 操作
     */
    private void terminateDispatchBackBill(Long id, String billFormId, String operateKey) {
        // Loads the whole return bill through the repository, because the back-bill service
        // validates and terminates the entity itself.
        DynamicObject bill = DispatchBackRepository.getInstance().queryOne(id);

        // Runs "discard_bill" first; as in the outbound flow, only an error carrying a non-empty
        // message stops termination.
        OperationResult operationResult = OperationServiceHelper.executeOperate("discard_bill", billFormId,
                new Long[] { id }, OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
            String message = allErrorOrValidateInfo.get(0).getMessage();
            if (HRStringUtils.isNotEmpty(message)){
                this.getView().showErrorNotification(message);
                return;
            }
        }
        // 执行终止校验
        DyObjValidateContext dyObjValidateContext = IDispatchBackBillService.getInstance().terminateValidate(bill);
        // A non-empty result string means validation failed; the bill is left untouched and the
        // dialog stays open.
        String validateResultStr = dyObjValidateContext.getValidatorContext().getValidateResultStr();
        if (HRStringUtils.isNotEmpty(validateResultStr)) {
            this.getView().showErrorNotification(validateResultStr);
            return;
        }

        // 终止
        IDispatchBackBillService.getInstance().terminate(bill, this.getModel().getValue(KEY_ABANDONREASON));

        // 记录流程终止日志
        recordTerminateLog(billFormId, bill, operateKey);

        // 刷新界面
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("派返流程终止成功。", "TerminateConfirmPlugin_10", "hr-ham-formplugin", new Object[0]));
        // Unlike the outbound flow, this one returns no data to the parent before closing.
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * 终止外派变更流程
     * @param id 单据id
     * @param billFormId 单据实体
     * @param operateKey 操作
     */
    private void terminateRecordChange(Long id, String billFormId, String operateKey) {
        // Same sequence as the dispatch-back flow: load, run "discard_bill", validate, terminate
        // through the record-change service, log, then refresh the parent.
        DynamicObject bill = RecordChangeRepository.getInstance().queryOne(id);

        // Errors from the "discard_bill" operation are checked before validation, so
        // platform-level checks take precedence over the service's own validation.
        OperationResult operationResult = OperationServiceHelper.executeOperate("discard_bill", billFormId,
                new Long[] { id }, OperateOption.create());
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
            String message = allErrorOrValidateInfo.get(0).getMessage();
            if (HRStringUtils.isNotEmpty(message)){
                this.getView().showErrorNotification(message);
                return;
            }
        }
        // 执行终止校验
        DyObjValidateContext dyObjValidateContext = IRecordChangeBillService.getInstance().terminateValidate(bill);
        // The service's validation text decides the outcome, and only an empty string lets
        // termination proceed.
        String validateResultStr = dyObjValidateContext.getValidatorContext().getValidateResultStr();
        if (HRStringUtils.isNotEmpty(validateResultStr)) {
            this.getView().showErrorNotification(validateResultStr);
            return;
        }

        // 终止
        IRecordChangeBillService.getInstance().terminate(bill, this.getModel().getValue(KEY_ABANDONREASON));

        // 记录流程终止日志
        recordTerminateLog(billFormId, bill, operateKey);

        // 刷新界面
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("外派变更流程终止成功。", "TerminateConfirmPlugin_11", "hr-ham-formplugin", new Object[0]));
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * 记录终止日志
     * @param billFormId 单据实体
     * @param bill 单据
     * @param operateKey 操作
     */
    private void recordTerminateLog(String billFormId, DynamicObject bill, String operateKey) {
        // The log description is always loaded in zh_CN regardless of the user's language, and the
        // entry is keyed by the bill number and the operation key passed in by the opener.
        AppLogUtils.recordLog(billFormId, operateKey, bill.getString("billno"),
                ResManager.loadKDString(Lang.zh_CN, "终止流程", "TerminateConfirmPlugin_2", "hr-ham-formplugin", new Object[0]));
    }
}
