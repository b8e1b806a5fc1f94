/*
 * Drives the edit page of a dispatch bill that pairs an employee record (ermanfile) with planned
 * and actual incoming company, department, position, job and dates. Field edits go through a
 * static map from property name to handler, and the handlers fill dependent fields, compute day
 * counts and run person and cross-domain checks. The department and position pickers are narrowed
 * by the company or department already chosen. After binding, the bill's dispatch, outbound and
 * inbound statuses pick one of four panel layouts. Save, submit and modify are revalidated against
 * stored status before they run. Termination passes through validation, a modal confirmation and a
 * close callback, and the page-cache key "view" links a successful modify, the next bind and a
 * confirmed termination.
 */
package kd.hr.ham.formplugin.web.apply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.common.IDispatchHRCSService;
import kd.hr.ham.business.domain.service.common.IOrgAboutService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.common.dispatch.bean.DispatchStatusBean;
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.formplugin.web.common.DispatchBillFormCommon;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 外派申请单表单插件
 */
public class DispatchBillFormPlugin extends HRCoreBaseBillEdit implements DispatchBillConstants, BeforeF7SelectListener {

    /**
     * Trace logger for layout choices, strong-check outcomes and the external service calls below.
     */
    private static final Log log = LogFactory.getLog(DispatchBillFormPlugin.class);

    /**
     * 表单Common
     */
    private static final DispatchBillFormCommon FORM_COMMON = DispatchBillFormCommon.getInstance();

    /**
     * 人员服务
     */
    private static final IPersonAboutService PERSON_SERVICE = IPersonAboutService.getInstance();

    /**
     * 作为字段变更为lambda的事件处理的切入点
     */
    private static final DispatchBillFormPlugin LAMBDA_INSTANCE = new DispatchBillFormPlugin();

    /**
     * Filled once in the static block and only read afterwards. An initial capacity of 32 with the
     * default 0.75 load factor gives a resize threshold of 24, above the 21 entries, so the map
     * never rehashes.
     */
    private static final Map<String, BiConsumer<IFormView, ChangeData>> propMap = new HashMap<>(32);

    static {
        // Keys must equal the model property names exactly, and a property with no entry gets no
        // handler. Planned and actual fields share the same helpers with different keys:
        // planstartdate and startdate both end in calcPlanDuration, but write planduration and
        // duration respectively.
        propMap.put("ermanfile", LAMBDA_INSTANCE::propChangeErManFile);
        propMap.put("personfield", LAMBDA_INSTANCE::propChangePerson);
        propMap.put("planstartdate", LAMBDA_INSTANCE::propChangePlanStartDate);
        propMap.put("planenddate", LAMBDA_INSTANCE::propChangePlanEndDate);
        propMap.put("startdate", LAMBDA_INSTANCE::propChangeStartDate);
        propMap.put("enddate", LAMBDA_INSTANCE::propChangeEndDate);
        propMap.put("leavedate", LAMBDA_INSTANCE::propChangeLeaveDate);
        propMap.put("planreachdate", LAMBDA_INSTANCE::propChangePlanReachDate);
        propMap.put("reachdate", LAMBDA_INSTANCE::propChangeReachDate);
        propMap.put("plandepin", LAMBDA_INSTANCE::propChangePlanDept);
        propMap.put("deptin", LAMBDA_INSTANCE::propChangeDept);
        propMap.put("plancompanyin", LAMBDA_INSTANCE::propChangePlanComp);
        propMap.put("companyin", LAMBDA_INSTANCE::propChangeComp);
        propMap.put("planpositionin", LAMBDA_INSTANCE::propChangePlanPos);
        propMap.put("planstandardposin", LAMBDA_INSTANCE::propChangePlanStdPos);
        propMap.put("positionin", LAMBDA_INSTANCE::propChangePos);
        propMap.put("standardposin", LAMBDA_INSTANCE::propChangeStdPos);
        propMap.put("planjob", LAMBDA_INSTANCE::propChangePlanJob);
        propMap.put("jobin", LAMBDA_INSTANCE::propChangeJob);
        propMap.put("radiogroupfield", LAMBDA_INSTANCE::propChangePlanPosPatternRadio);
        propMap.put("inradiogroupfield", LAMBDA_INSTANCE::propChangePosPatternRadio);
    }

    /**
     * Runs the base handling first, then the mapped handler for the changed property, then the
     * affactionoperation copy, which is not in propMap because it needs no ChangeData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first entry of the change set is handed to the handler.
        ChangeData changeData = e.getChangeSet()[0];
        IFormView view = getView();
        IDataModel model = getModel();

        // A null lookup means the property has no handler and nothing runs.
        BiConsumer<IFormView, ChangeData> propHandler = propMap.get(propertyName);
        if(!Objects.isNull(propHandler)){
            // 执行对应的方法
            propHandler.accept(view, changeData);
        }

        // 将操作属性赋值到附加信息
        if ("affactionoperation".equals(propertyName)) {
            // Mirrors the chosen operation into affaction; beforeBindData copies in the opposite
            // direction on load, so the two fields stay equal both ways.
            Object affactionoperation = model.getValue("affactionoperation");
            model.setValue("affaction", affactionoperation);
            DynamicObject dataEntity = model.getDataEntity(true);
            // Same setBizChanged call that beforeBindData makes after its reverse copy, so both
            // copy paths are treated alike.
            DispatchBillFormCommon.setBizChanged(dataEntity, "affactionoperation");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Only these four pickers get beforeF7Select. Its last branch treats any other property as
        // positionin, which holds only while this list stays as it is.
        super.registerListener(e);
        addBaseF7Listen("plandepin");
        addBaseF7Listen("deptin");
        addBaseF7Listen("planpositionin");
        addBaseF7Listen("positionin");
    }

    /**
     * 添加基础资料F7选择监听
     */
    private void addBaseF7Listen(String key) {
        // When the form has no such control the lookup yields null and no listener is added, so a
        // form lacking some of the four fields can still use this plugin.
        BasedataEdit baseData = getView().getControl(key);
        if (!Objects.isNull(baseData)) {
            baseData.addBeforeF7SelectListener(this);
        }
    }

    /**
     * F7前置事件
     *
     * @param arg
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Each picker is filtered by its parent reference read from the entity: planned and actual
        // departments by their company, planned and actual positions by their department. The
        // helpers skip an id of 0, so the picker opens unfiltered when that parent reads as 0.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String name = arg.getProperty().getName();
        if (HRStringUtils.equals("plandepin", name)) {
            // 计划部门弹窗前置事件，带入公司过滤
            long id = dataEntity.getLong("plancompanyin.id");
            setDeptF7Filter(arg, id);
        } else if (HRStringUtils.equals("deptin", name)) {
            // 部门弹窗前置事件，带入公司过滤
            long id = dataEntity.getLong("companyin.id");
            setDeptF7Filter(arg, id);
        } else if (HRStringUtils.equals("planpositionin", name)) {
            // 计划岗位弹窗前置事件，带计划部门过滤
            long id = dataEntity.getLong("plandepin.id");
            setPosF7Filter(arg, id);
        } else {
            // 岗位弹窗前置事件，带部门过滤
            long id = dataEntity.getLong("deptin.id");
            setPosF7Filter(arg, id);
        }
    }

    /**
     * 设置部门F7过滤
     *
     * @param arg
     * @param id
     */
    private void setDeptF7Filter(BeforeF7SelectEvent arg, long id) {
        // Appends a company.id condition to the picker's custom filters; with id 42, only
        // departments whose company id is 42 are listed.
        if (id != 0) {
            QFilter filter = new QFilter("company.id", "=", id);
            arg.getCustomQFilters().add(filter);
        }
    }

    /**
     * 设置岗位F7
     *
     * @param arg
     * @param id
     */
    private void setPosF7Filter(BeforeF7SelectEvent arg, long id) {
        // Adds the current-version flag and an administrative-organization match together. With an
        // id of 0 neither is added, so the version filter is skipped as well.
        if (id != 0) {
            QFilter isCurFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter adminFilter = new QFilter("adminorg", "=", id);
            arg.getCustomQFilters().add(isCurFilter);
            arg.getCustomQFilters().add(adminFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills start as waiting for dispatch; setDbStatusToFormEntity leaves this value in
        // place when no stored row is found.
        getModel().setValue("dispatchstatus", DispatchStatusEnum.WAIT_DISPATCH.getCode());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Before data is bound, this step hides the view-only fields, restores affactionoperation
        // from the stored affaction and makes it required. It also applies the initial
        // position-pattern visibility, giving the layout rules in afterBindData a fixed baseline.
        IDataModel model = this.getModel();
        // 隐藏几个控制字段
        getView().setVisible(Boolean.FALSE, "dispreasonview", "disptypeview", "startdateview", "enddateview", "durationview");
        DynamicObject dataEntity = model.getDataEntity(true);
        // Reverse of the copy in propertyChanged: the stored affaction value seeds the editable
        // operation field.
        model.setValue("affactionoperation", model.getValue("affaction"));
        DispatchBillFormCommon.setBizChanged(dataEntity, "affactionoperation");
        BasedataEdit affactionoperation = getView().getControl("affactionoperation");
        // This requires affactionoperation to be a basedata control on every form that uses
        // this plugin.
        affactionoperation.setMustInput(true);
        // 先按查看模式设置岗位模式相关字段的可见性
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(getView(), "1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cast requires the page to be a BillView. This open status is used only when the
        // "view" cache key is empty.
        OperationStatus status = ((BillView) getView()).getStatus();
        // The "view" key is set to "1" after a successful modify and cleared after a confirmed
        // termination, so the next bind after a modify keeps edit mode. Without the key, any
        // non-new bill is shown for viewing and a new bill keeps its add-new status.
        if (!HRObjectUtils.isEmpty(getView().getPageCache().get("view"))) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        } else if (OperationStatus.ADDNEW != status) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        }
        // The layout is chosen only after the bill status above has been settled.
        processDynAreaInfo();

        //如果不是走审核流的单据看不了审核面板
        IFormView view = this.getView();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String auditStats = dataEntity.getString("auditstatus");
        boolean isSubmit = dataEntity.getBoolean("issubmit");
        String bizKey = (String) view.getFormShowParameter().getCustomParam("businessKey");
        //未提交、暂存状态或者businesskey不为空时隐藏审批面板
        boolean showAuditPanel = !isSubmit || HRStringUtils.equals(auditStats, "A") || !HRStringUtils.isEmpty(bizKey);
        this.getView().setVisible(!showAuditPanel, "rightpanel");
    }

    @Override
    public void afterLoadData(EventObject event) {
        // Seeds b_ermanfile from ermanfile only while it is empty, so a stored value survives
        // later loads; propChangeErManFile overwrites it when a person passes validation.
        IDataModel model = this.getModel();
        if(model.getValue("b_ermanfile")==null){
            model.setValue("b_ermanfile", model.getValue("ermanfile"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Three guards run in order: tag the operation with the form id, cancel if the stored bill
        // has vanished, then run the strong check for save, submit and modify.
        FormOperate operate = (FormOperate) args.getSource();
        // The variable named "id" carries the form id from the show parameter, not the bill's
        // primary key.
        operate.getOption().setVariableValue("id",this.getView().getFormShowParameter().getFormId());

        String operateKey = operate.getOperateKey();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Skipped for new bills, which have no stored row yet. For any other bill a missing row
        // cancels the operation with a notice and returns before validation.
        if(status != OperationStatus.ADDNEW){
            long id = this.getModel().getDataEntity().getLong("id");
            boolean exists = DispatchBillRepository.getInstance().isExists(id);
            if(!exists){
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "DispatchBillFormPlugin_8", "hr-ham-formplugin", new Object[0]));
                args.setCancel(true);
                return ;
            }
        }

        // Other operation keys proceed without a strong check here.
        if (HRStringUtils.equals(operateKey, "submit") || HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "modify")) {
            opStrongCheck(this.getModel().getDataEntity(), args, operateKey);
        }
    }

    /**
     * 操作强校验
     * @param args
     * @param operateKey
     **/
    private void opStrongCheck(DynamicObject obj, BeforeDoOperationEventArgs args, String operateKey) {
        // Validates the single form entity through the batch validator after refreshing its status
        // fields from the database. The operation is cancelled when any returned message is
        // non-empty.
        String billFormId = this.getView().getFormShowParameter().getFormId();
        DispatchPageTypeEnum dispatchPageType = DispatchPageTypeEnum.getEnumByCode(billFormId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        //有一些验证依赖实体的状态，界面传过来的实体没有这些字段，需要从数据库重新查询后再赋值到实体
        setDbStatusToFormEntity(obj);

        // Tells the validator whether the bill is being created, based on the page's open status.
        boolean addNew = OperationStatus.ADDNEW == status;
        Map<DynamicObject, List<String>> validateRes = IDispatchBillService.getInstance().batchSubmitValidate(new DynamicObject[] {obj}, dispatchPageType, operateKey, addNew, true);

        log.info("DispatchBillFormPlugin.opStrongCheck");

        // The map holds one entry per entity, so with one entity this loop runs at most once.
        for(List<String> value:validateRes.values()){
            // "ignore" counts as non-empty, so it still cancels. For ["ignore"] the operation is
            // cancelled and nothing is shown; for ["a", "ignore"] only "a" is shown.
            boolean valRes = value.stream().anyMatch(HRStringUtils::isNotEmpty);
            log.info("billNo: {} valRes : {}", obj.getString("billno"), valRes);

            if (valRes) {
                // 展示没过的校验结果，过滤掉忽略标记
                value.stream().filter(tip->!HRStringUtils.equals("ignore", tip))
                        .forEach(getView()::showErrorNotification);

                args.setCancel(true);
            }
        }
    }

    /**
     * Only instatus, outstatus and dispatchstatus are overwritten from the stored bill, and every
     * other field keeps the user's unsaved value. When the query returns nothing, the form values
     * stay as they are.
     */
    private void setDbStatusToFormEntity(DynamicObject obj) {
        DynamicObject[] dynamicObjects = IDispatchBillService.getInstance().queryDispatch(new Long[]{ obj.getLong("id")});
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            DynamicObject dbObj = dynamicObjects[0];
            obj.set("instatus", dbObj.get("instatus"));
            obj.set("outstatus", dbObj.get("outstatus"));
            obj.set("dispatchstatus", dbObj.get("dispatchstatus"));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Handles, in turn, termination, the save, submit and unsubmit result, refresh and modify,
        // and the flowchart view; each block tests the operation key on its own.
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        //终止操作
        if(HRStringUtils.equals(operateKey, "terminate")){
            log.info("DispatchBill terminate operationResult: {}",JSONObject.toJSONString(operationResult));
            // A failed terminate returns from the whole method, so the refresh block below is
            // skipped for it too.
            if(!operationResult.isSuccess() ){
                return;
            }
            // A successful terminate only starts validation and the confirmation dialog; the page
            // state changes later, in closedCallBack.
            this.terminateDispatchBill(operateKey);
        }


        if (HRStringUtils.equals(operateKey, "submit") || HRStringUtils.equals(operateKey, "unsubmit") ||
                HRStringUtils.equals(operateKey, "save")) {
            // Success switches the open status to VIEW, so later checks of the show parameter
            // treat the page as opened for viewing.
            if (operationResult.isSuccess()) {
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            }else{
                // Default message display is turned off, and each error or validation message is
                // shown as its own notification instead.
                operationResult.setShowMessage(false);
                List<IOperateInfo> errInfoList = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : errInfoList) {
                    String message = iOperateInfo.getMessage();
                    getView().showErrorNotification(message);
                }
            }
        }

        // 操作成功后刷新界面
        if (!HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess() && operationResult.getValidateResult().isSuccess()) {
            // Only keys listed in REFRESH_OPERATE_KEYS reload the page.
            if (DispatchBillFormCommon.REFRESH_OPERATE_KEYS.contains(operateKey)) {
                // 带有刷新行为的操作，刷新页面
                getView().invokeOperation("refresh");
            }
            // 修改按钮后，状态还是保持为查看，需要自行处理一下
            if ("modify".equals(operateKey)) {
                // The order matters here: statuses are set, the show parameter is cached, and then
                // the "view" key is written, so the next afterBindData forces edit mode instead of
                // falling back to view.
                getView().setStatus(OperationStatus.EDIT);
                ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                getView().cacheFormShowParameter();
                getView().getPageCache().put("view", "1");
                getView().updateView();
            }
        }


        // Picks the workflow entity from the dispatch order: IN_2_OUT shows the ham_dispatchin
        // flow, OUT_2_IN the ham_dispatchout flow, and any other value the page's own entity.
        if(HRStringUtils.equals(operateKey, "viewflowchart_donothing") && operationResult.isSuccess()){
            IDataModel model = this.getView().getModel();
            String order = model.getDataEntity().getString("disoutinorder");
            String entityNumber = this.getView().getEntityId();
            if(HRStringUtils.equals(order, DispatchOrderEnum.IN_2_OUT.getOrder())){
                entityNumber = "ham_dispatchin";
            }
            if(HRStringUtils.equals(order, DispatchOrderEnum.OUT_2_IN.getOrder())){
                entityNumber = "ham_dispatchout";
            }
            WorkflowServiceHelper.viewFlowchartWithEntityNumber(this.getView().getPageId(), entityNumber, model.getValue("id"));
        }
    }

    /**
     * 终止调动操作
     * @param operateKey
     */
    private void terminateDispatchBill(String operateKey){
        // Validates termination against a freshly queried copy of the bill rather than the form
        // entity, so unsaved edits on the page do not affect the result.
        String entityId = this.getView().getEntityId(); // 获取单据实体标识
        DynamicObject dataEntity = getModel().getDataEntity();
        Long id = dataEntity.getLong("id"); // 获取主键值
        // The bill handed to the terminate validators is loaded with this field list.
        String select = "id,billno,submitnoticstatus,stopnoticstatus,effectstatus,effecttime,disoutinorder,billstatus,outstatus,instatus,dispatchstatus,terminatersn,ermanfile,startdate";
        DynamicObject bill = DispatchBillRepository.getInstance().queryOne(select, id);
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(1);
        dynamicObjects.add(bill);
        List<DyObjValidateContext> validateContexts = IDispatchValidatorService.getInstance().terminateValidate(dynamicObjects, entityId);
        // A context fails when its validate result is non-empty, and only the first failure's
        // message is shown below.
        List<DyObjValidateContext> errors = validateContexts.stream().filter(context -> context.getValidatorContext().getValidateResult().size() > 0).collect(Collectors.toList());

        if (!errors.isEmpty()) {
            //终止校验不通过
            getView().showErrorNotification(errors.get(0).getValidatorContext().getValidateResultStr());
        } else {
            // With no failures, a modal confirmation opens carrying the bill id, the calling
            // entity id and the operation key; its close comes back under action id
            // "bar_terminate".
            FormShowParameter showParam  = new FormShowParameter();
            showParam.setFormId("ham_terminateconfirm");
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            showParam.setCustomParam("id", dataEntity.getLong("id")); // 获取当前单据id
            showParam.setCustomParam("billFormId", entityId);
            showParam.setCustomParam("key", operateKey);
            // terminal_tip is always ham_dispatchout, whichever entity opened the page.
            showParam.setCustomParam("terminal_tip", "ham_dispatchout");

            showParam.setCloseCallBack(new CloseCallBack(this, "bar_terminate"));
            getView().showForm(showParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Only the "bar_terminate" callback from terminateDispatchBill is handled; other action
        // ids pass through untouched.
        String actionId = closedCallBackEvent.getActionId();
        if ("bar_terminate".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // String.valueOf lets both the string "1" and the number 1 count as confirmation; null
            // or any other value leaves the page unchanged.
            if (returnData != null && "1".equals(String.valueOf(returnData))) {
                // Clearing "view" stops afterBindData from forcing edit mode again. The
                // "bar_terminate" cache flag and the SUBMIT bill status are then kept with the
                // cached show parameter.
                getView().getPageCache().put("view", null);
                getView().getPageCache().put("bar_terminate", "bar_terminate");
                ((IBillView) getView()).setBillStatus(BillOperationStatus.SUBMIT);
                getView().cacheFormShowParameter();
            }
        }
    }

    /**
     * 动态区处理
     */
    private void processDynAreaInfo() {
        // Chooses the card layout. A new bill gets layout A; otherwise the opening entity decides,
        // with ham_dispatchout following the outbound status and any other entity the inbound
        // status. The dispatch-order test selects between two branches that make the same calls,
        // and the order value itself is handled inside outToInPageShow.
        log.info("DispatchBillFormPlugin_processDynAreaInfo_start");

        DispatchStatusBean statusBean = FORM_COMMON.getDispatchStatusBean(getView());
        DispatchInStatusEnum inStatus = statusBean.getInStatus();
        DispatchOutStatusEnum outStatus = statusBean.getOutStatus();
        // A null status becomes "", which inToOutPageShow treats as layout B while outToInPageShow
        // matches no case and only logs.
        String inStatusStr = !Objects.isNull(inStatus) ? inStatus.getCode() : "";
        String outStatusStr = !Objects.isNull(outStatus) ? outStatus.getCode() : "";
        // True for waiting-to-take-effect, effective and failed dispatch. It is passed only to
        // outToInPageShow, which forwards it to layout C.
        boolean isShowDispatchInInfo = DispatchStatusEnum.WAITEFFECT_DISPATCH == statusBean.getDispatchStatus()
                || DispatchStatusEnum.EFFECTED_DISPATCH == statusBean.getDispatchStatus()
                || DispatchStatusEnum.FAILED_DISPATCH == statusBean.getDispatchStatus();

        // initpanalflex is kept only for new bills.
        if(statusBean.getBillStatus() != BillOperationStatus.ADDNEW){
            // 非增加时，隐藏区
            getView().setVisible(Boolean.FALSE, "initpanalflex");
        }

        // When the page is opened from the inbound entity, the planned detail area is hidden
        // whatever the status.
        if(HRStringUtils.equals(statusBean.getBillName(), "ham_dispatchin")){
            // 从调入单打开时，隐藏计划调动明细
            getView().setVisible(Boolean.FALSE, "dipatchdetailplanflex");
        }

        log.info("DispatchBillFormPlugin_processDynAreaInfo_statusBean:{}", statusBean);

        if (statusBean.getBillStatus() == BillOperationStatus.ADDNEW) {
            log.info("DispatchBillFormPlugin_processDynAreaInfo_ADDNEW");

            // 增加单据
            cardViewLayoutA(getView());
        } else if ("1".equals(statusBean.getOutInOrder())) {
            if (HRStringUtils.equals(statusBean.getBillName(), "ham_dispatchout")) {
                // 先调出后调入 从调出单界面进入
                outToInPageShow(outStatusStr, isShowDispatchInInfo, statusBean.getOutInOrder());
            } else {
                // 先调出后调入 从调入单界面进入
                inToOutPageShow(inStatusStr, false);
            }
        } else {
            // 先调入后调出
            if (HRStringUtils.equals(statusBean.getBillName(), "ham_dispatchout")) {
                // 从调出界面进入
                outToInPageShow(outStatusStr, isShowDispatchInInfo, statusBean.getOutInOrder());
            } else {
                // 从调入界面进入
                inToOutPageShow(inStatusStr, false);
            }
        }
    }

    /**
     * @description 按调出状态展示页面布局
     * @param outStatus 出调状态
     * @param outInOrder 先入后出 、 先出后入
     */
    private void outToInPageShow(String outStatus, boolean isEffect, String outInOrder) {
        // Outbound status maps to a layout. Waiting to submit or resubmit gives B, except that a
        // page opened for viewing with order "2" gets C. Submitted, approving, approved and
        // suspended give C, suspended-all gives D, and anything else only logs. Example: order
        // "2", status waiting to submit, opened for editing gives B with dipatchdetailinflex
        // disabled.
        if (HRStringUtils.equals(outStatus, DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT.getCode()) || HRStringUtils.equals(outStatus, DispatchOutStatusEnum.WAITRESUBMIT_DISPATCHOUT.getCode())) {
            // 展示卡片页面 B
            if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW && "2".equals(outInOrder)) {
                log.info("kd.hr.ham.formplugin.web.apply.DispatchBillFormPlugin.outToInPageShow_view_plane");
                changeCardViewLayoutC(getView(), isEffect);
            } else {
                changeCardViewLayoutB(getView());
            }
            // 顺序为2时，调入明细区不可编辑
            if ("2".equals(outInOrder)) {
                // Applies to both the B and C variants of the waiting statuses, but not to the
                // later status groups.
                getView().setEnable(Boolean.FALSE, "dipatchdetailinflex");
            }

        } else if (HRStringUtils.equals(outStatus, DispatchOutStatusEnum.SUBMIT_DISPATCHOUT.getCode()) || HRStringUtils.equals(outStatus, DispatchOutStatusEnum.APPROVING_DISPATCHOUT.getCode())
                || HRStringUtils.equals(outStatus, DispatchOutStatusEnum.APPROVED_DISPATCHOUT.getCode()) || HRStringUtils.equals(outStatus, DispatchOutStatusEnum.SUSPEND_DISPATCHOUT.getCode())) {
            // 展示数据对比页面 C
            changeCardViewLayoutC(getView(), isEffect);
        } else if (HRStringUtils.equals(outStatus, DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode())) {
            // 终止 D
            changeCardViewLayoutD(getView());
        } else {
            log.info("outToInPageShow no match");
        }
    }

    /**
     * @description 按调入状态展示页面布局
     * @param inStatus
     */
    private void inToOutPageShow(String inStatus, boolean isShowDispatchInInfo) {
        // Uses the same grouping as outToInPageShow but with inbound codes, and an empty code also
        // gives B. processDynAreaInfo always passes false, so layout C here never includes the
        // inbound info.
        if (HRStringUtils.isEmpty(inStatus) ||
                HRStringUtils.equals(inStatus, DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN.getCode()) ||
                HRStringUtils.equals(inStatus, DispatchInStatusEnum.WAITRESUBMIT_DISPATCHIN.getCode())) {
            // 展示卡片页面 B
            changeCardViewLayoutB(getView());
        } else if (HRStringUtils.equals(inStatus, DispatchInStatusEnum.SUBMIT_DISPATCHIN.getCode()) || HRStringUtils.equals(inStatus, DispatchInStatusEnum.APPROVING_DISPATCHIN.getCode())
                || HRStringUtils.equals(inStatus, DispatchInStatusEnum.APPROVED_DISPATCHIN.getCode()) || HRStringUtils.equals(inStatus, DispatchInStatusEnum.SUSPEND_DISPATCHIN.getCode())) {
            // 展示数据对比页面 C
            changeCardViewLayoutC(getView(), isShowDispatchInInfo);
        } else if (HRStringUtils.equals(inStatus, DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode())) {
            // 终止 D
            changeCardViewLayoutD(getView());
        } else {
            log.info("inToOutPageShow no match");
        }
    }

    /**
     * @description 没有选择人员的页面
     *
     * @param view
     */
    private void cardViewLayoutA(IFormView view) {
        // Layout A, used only for new bills: the no-person page plus the add-mode header.
        FORM_COMMON.noPersonPage(view);
        FORM_COMMON.showBillHeadAdd(view);
    }

    /**
     * @description 不展示人员信息，展示打单人员信息等卡片页面
     *
     * @param view
     */
    private void changeCardViewLayoutB(IFormView view) {
        // 可见、不可见
        view.setVisible(Boolean.TRUE, "headflex", "panel_dispinfo");
        // Layout B shows the header and dispatch-info panel but neither the person card nor the
        // comparison table; terminatersnflex stays hidden, so only layout D exposes the
        // termination reason.
        view.setVisible(Boolean.FALSE, "personcardap", "compareinfoap", "headpaneladd", "terminatersnflex");
        FORM_COMMON.showBillHeadEdit(view);
    }

    /**
     * @description 人员信息展示完整明细信息
     *
     * @param view
     */
    private void changeCardViewLayoutC(IFormView view, boolean isShowDispatchInInfo) {
        // 可见、不可见
        view.setVisible(Boolean.TRUE, "headflex", "compareinfoap");
        // Layout C adds the comparison table and keeps the person card and termination reason
        // hidden; the flag decides whether the comparison includes inbound info.
        view.setVisible(Boolean.FALSE, "personcardap", "headpaneladd", "terminatersnflex");

        FORM_COMMON.showBillHeadEdit(view);
        FORM_COMMON.showBillCompareInfo(view, isShowDispatchInInfo);
    }

    /**
     * @description 展示对比表格，不展示人员卡片
     *
     * @param view
     */
    private void changeCardViewLayoutD(IFormView view) {
        // 可见、不可见
        view.setVisible(Boolean.TRUE, "headflex", "compareinfoap", "terminatersnflex");
        // Layout D matches C but shows terminatersnflex and always renders the comparison without
        // inbound info.
        view.setVisible(Boolean.FALSE, "personcardap", "headpaneladd");
        FORM_COMMON.showBillHeadEdit(view);
        FORM_COMMON.showBillCompareInfo(view, false);
    }


    /**
     * @description 外派人员变更
     *
     * @param view
     * @param changeData
     */
    private void propChangeErManFile(IFormView view, ChangeData changeData) {
        // 切换数据，先清空界面一些非手工录入的信息，在后续的业务处理中又会重新赋值
        DispatchBillFormCommon.cleanData(view);

        // 任职经历人员改变
        Object ermanFileObj = changeData.getNewValue();

        // An empty new value ends at the no-person page after the clean-up above. Otherwise the
        // card fields are read from the entity, which already holds the new employment record, and
        // the person is validated. A failure blanks ermanfile and personfield. Success backs up
        // the record in b_ermanfile, prefills outbound info including the two superior and
        // in-charge fields, shows the person card and switches to the unsaved-person page.
        if (HRObjectUtils.isEmpty(ermanFileObj)) {
            // 置空时展示无人员页面
            FORM_COMMON.noPersonPage(view);
            return;
        }

        // 人员相关信息
        Map<String, Object> cardFields = PERSON_SERVICE.getCardFields(view.getModel().getDataEntity());
        // 人员校验，不通过的清空输入
        boolean validateError = isValidateError(view, cardFields);

        if (validateError) {
            // 清理异常值
            view.getModel().setValue("ermanfile", null);
            view.getModel().setValue("personfield", null);
        } else {
            Map<String, Object> outInitParams = PERSON_SERVICE.buildInitParams(cardFields);
            view.getModel().setValue("b_ermanfile",ermanFileObj);
            FORM_COMMON.initDispatchOutInfo(view, outInitParams, "dispatchasuperior", "dispatchaincharge");
            FORM_COMMON.showPersonCard(view, "personcardap", cardFields);

            FORM_COMMON.personNoSavePage(view);
        }
    }

    /**
     * @description 人员信息有效性校验
     *
     * @param view
     *
     * @return 校验结果是否错误
     */
    public boolean isValidateError(IFormView view, Map<String, Object> cardFields) {
        // The certificate check runs first and returns true on its first message; the cross-domain
        // and business checks run only when it passes.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        Long personId = (Long) cardFields.get("person_id");
        // 判断是否校验证件
        String hrCertValMsg = DispatchBillFormCommon.getInstance().getCertValidateMsg(personId, ResManager.loadKDString("外派", "DispatchBillFormPlugin_12", "hr-ham-formplugin", new Object[0]));
        if (StringUtils.isNotEmpty(hrCertValMsg)) {
            view.showErrorNotification(hrCertValMsg);
            return true;
        }
        // 其他跨域和本域校验，所有信息汇总提示，有任一错误则不让继续
        return isCrossAndBizValidateError(view, dataEntity, cardFields);
    }


    /**
     * 跨域和业务校验
     *
     * @param view
     * @param dataEntity
     * @param cardFields
     * @return boolean
     */
    public boolean isCrossAndBizValidateError(IFormView view, DynamicObject dataEntity, Map<String, Object> cardFields) {

        // Every check runs and shows its own messages, with no early return. Any bill-level
        // message, a failed cross-domain check or a failed director check makes the result true.
        // The probation check only shows a tip and never changes the result: with no bill
        // messages, cross false and director true, the method returns true.
        boolean f7flag = false;
        String billFormId = view.getFormShowParameter().getFormId();
        DispatchPageTypeEnum dispatchPageType = DispatchPageTypeEnum.getEnumByCode(billFormId);
        // Each message from the service sets the flag and is shown; an empty list leaves the flag
        // false.
        Map<DynamicObject, List<String>> validateInfo = IDispatchBillService.getInstance().getValidateInfo(new DynamicObject[]{view.getModel().getDataEntity()}, dispatchPageType, null, true);
        for (Map.Entry<DynamicObject, List<String>> entry : validateInfo.entrySet()) {
            for (String msg : entry.getValue()) {
                f7flag = true;
                view.showErrorNotification(msg);
            }
        }

        // 外调校验【受到单个外调调动操作影响的校验】
        CrossValidateParamDto crossValidateDto = PERSON_SERVICE.getCrossValidateParamByCardFields(cardFields);
        boolean crossFlag = FORM_COMMON.tipCrossValidateRes(view, crossValidateDto, false);

        // 主管、人力校验
        boolean directorFlag = FORM_COMMON.tipDirectorValidate(view, dataEntity);
        // The pair's key says whether to warn and its value holds the tip text, derived from the
        // entity's employment record.
        Pair<Boolean, String> probationPer = IDispatchBillService.getInstance().validateDispatchLaborrel(dataEntity.getDynamicObject("ermanfile"));

        //人力这边的试用期
        if (probationPer.getKey()) {
            view.showTipNotification(probationPer.getValue());
        }

        return f7flag || crossFlag || directorFlag;
    }

    /**
     * @description 人员改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePerson(IFormView view, ChangeData changeData) {
        // 员工关系类型，默认为本企业员工
        view.getModel().setValue("empgroupin", 1010L);

        // The employee relation type is reset on every person change. A chosen person is mapped to
        // employment records, and the first one returned becomes ermanfile, the field handled by
        // propChangeErManFile; finding no record aborts with a KDBizException. Clearing the person
        // also clears ermanfile and the derived data and returns to the no-person page.
        Object newValue = changeData.getNewValue();
        if (!HRObjectUtils.isEmpty(newValue)) {
            List<Long> ids = Lists.newArrayList(((DynamicObject) newValue).getLong("id"));
            // 获取任职经历（注意返回所有的）
            DynamicObject[] erManFileByDeptEmpId = PERSON_SERVICE.getErManFileByDeptEmpId(ids);
            log.info("IPersonAboutService.getErManFileByDeptEmpId empty: {}", HRArrayUtils.isEmpty(erManFileByDeptEmpId));
            // 以防万一
            if (HRArrayUtils.isEmpty(erManFileByDeptEmpId)) {
                throw new KDBizException("not find ermanFile by hr emp person");
            }
            // 默认任职经历赋值
            // 任职经历
            view.getModel().setValue("ermanfile", erManFileByDeptEmpId[0].getPkValue());
        } else {
            view.getModel().setValue("ermanfile", null);
            // 清理数据
            DispatchBillFormCommon.cleanData(view);
            // 设置为空
            FORM_COMMON.noPersonPage(view);
        }
    }

    /**
     * The first argument names the field just changed, so calcPlanDuration knows which field to
     * blank and which tip to show; the start and end handlers differ only in that argument.
     */
    private void propChangePlanStartDate(IFormView view, ChangeData changeData) {
        calcPlanDuration("planstartdate", "planstartdate", "planenddate", "planduration", view);
    }

    private void propChangePlanEndDate(IFormView view, ChangeData changeData) {
        calcPlanDuration("planenddate", "planstartdate", "planenddate", "planduration", view);
    }

    private void propChangeStartDate(IFormView view, ChangeData changeData) {
        calcPlanDuration("startdate", "startdate", "enddate", "duration", view);
    }

    private void propChangeEndDate(IFormView view, ChangeData changeData) {
        calcPlanDuration("enddate", "startdate", "enddate", "duration", view);
    }

    /**
     * The last flag picks whether the tip uses the planned or the actual arrival-date label.
     */
    private void propChangeLeaveDate(IFormView view, ChangeData changeData) {
        // 二次提交或顺序为2时与实际到岗日期比较，否则与计划到岗日期比较
        boolean secondSubmit = DispatchBillFormCommon.isSecondSubmit(view.getModel().getDataEntity());
        String order = view.getModel().getDataEntity().getString("disoutinorder");
        if (secondSubmit || HRStringUtils.equals(order,"2")) {
            calcLeaveWorkDate("leavedate", "leavedate", "reachdate", view, false);
        } else {
            calcLeaveWorkDate("leavedate", "leavedate", "planreachdate", view, true);
        }
    }

    /**
     * Editing the planned arrival date checks it against the leave date and uses the planned
     * label.
     */
    private void propChangePlanReachDate(IFormView view, ChangeData changeData) {
        calcLeaveWorkDate("planreachdate", "leavedate", "planreachdate", view, true);
    }

    /**
     * Editing the actual arrival date runs the same check against the leave date and uses the
     * actual label.
     */
    private void propChangeReachDate(IFormView view, ChangeData changeData) {
        calcLeaveWorkDate("reachdate", "leavedate", "reachdate", view, false);
    }

    /**
     * @description 计划部门改变，带入所属公司
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanDept(IFormView view, ChangeData changeData) {
        // Through setCompanyByDep's "plan" prefix, the planned department drives plancompanyin,
        // planpositionin, the planned in-charge and plancountry.
        setCompanyByDep("plandepin", view);
    }

    /**
     * @description 调入部门改变，带入所属公司
     *
     * @param view
     * @param changeData
     */
    private void propChangeDept(IFormView view, ChangeData changeData) {
        // After the company update, adminorgin receives the department again and orgin the HR
        // business unit derived from it; a cleared department returns right after adminorgin is
        // set to the empty value.
        setCompanyByDep("deptin", view);

        IDataModel model = view.getModel();
        model.setValue("adminorgin", changeData.getNewValue());

        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (HRObjectUtils.isEmpty(newValue)) {
            return;
        }
        model.setValue("orgin", getHrBuIdByAdminOrgId(newValue.getLong("id")));
    }

    /**
     * Returns 0 for a null id or when the service returns nothing; otherwise it returns the hrBuId
     * of the first returned map, which is null if that map lacks the key. The request maps the
     * organization id to a one-element set of a fixed id and passes a second fixed id, both sent
     * unchanged.
     */
    private Long getHrBuIdByAdminOrgId(Long adminOrgId) {
        if(Objects.isNull(adminOrgId)){
            return 0L;
        }

        Map<Long, Set<Long>> param = Maps.newHashMapWithExpectedSize(4);
        param.put(adminOrgId, Collections.singleton(103010L));
        log.info("IDispatchHRCSService.invokeGetHrBuByBusinessType param {}", JSON.toJSONString(param));
        log.info("IDispatchHRCSService.invokeGetHrBuByBusinessType type_id {}", 1010L);
        List<Map<String, Long>> maps = IDispatchHRCSService.getInstance().invokeGetHrBuByBusinessType(param, 1010L);

        if(Objects.isNull(maps) || maps.isEmpty()){
            log.info("IDispatchHRCSService.invokeGetHrBuByBusinessType => null");
            return 0L;
        }

        return maps.get(0).get("hrBuId");
    }

    /**
     * @description 计划公司改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanComp(IFormView view, ChangeData changeData) {
        // A missing planned department clears the planned direct superior. When radiogroupfield is
        // "0", the department must belong to the new company: a missing company or department
        // clears plandepin and returns. Otherwise the company is recomputed from the department,
        // and a mismatch, such as company 10 chosen for a department computed to company 20, also
        // clears plandepin. Outside pattern "1", the planned superior is then refilled by rule.
        IDataModel model = view.getModel();
        //计划部门
        DynamicObject depObj = model.getDataEntity().getDynamicObject("plandepin");
        // 清空主管相关
        if (depObj == null) {
            //计划直接上级
            model.setValue("dispatchplansup", null);
        }

        //如果是部门负责人那么管控部门所属公司的修改
        if ("0".equals(model.getValue("radiogroupfield"))) {
            DynamicObject comp = model.getDataEntity().getDynamicObject("plancompanyin");
            if (comp == null || depObj == null) {
                model.setValue("plandepin", null);
                return;
            }
            //根据计划部门重新判断所属公司，判断公司是否切换
            IOrgAboutService orgAboutService = ServiceFactory.getService(IOrgAboutService.class);
            Long companyId = orgAboutService.calculateCompanyByDep(depObj);
            if (comp.getLong("id") != companyId) {
                model.setValue("plandepin", null);
            }

        }

        // 部门不为空且不是岗位模式时，按规则带出直接上级
        if (!"1".equals(model.getValue("radiogroupfield")) && depObj != null) {
            List<Long> personIdList = IDispatchBillService.getInstance().invokeGetSuperiorByRule(view.getModel().getDataEntity(), "plancompanyin", "radiogroupfield", "");
            model.setValue("dispatchplansup", personIdList.toArray());
        }

    }

    /**
     * @description 调入公司改变
     *
     * @param view
     * @param changeData
     */
    private void propChangeComp(IFormView view, ChangeData changeData) {
        // Same rules as propChangePlanComp, applied to deptin, companyin, inradiogroupfield and
        // dispatchinsuperior.
        IDataModel model = view.getModel();
        DynamicObject depObj = model.getDataEntity().getDynamicObject("deptin");
        if (depObj == null) {
            model.setValue("dispatchinsuperior", null);
        }

        //如果是部门负责人那么管控部门所属公司的修改
        if ("0".equals(model.getValue("inradiogroupfield"))) {
            DynamicObject comp = model.getDataEntity().getDynamicObject("companyin");
            if (comp == null || depObj == null) {
                model.setValue("deptin", null);
                return;
            }
            //根据部门重新判断所属公司，判断公司是否切换
            IOrgAboutService orgAboutService = ServiceFactory.getService(IOrgAboutService.class);
            Long companyId = orgAboutService.calculateCompanyByDep(depObj);
            if (comp.getLong("id") != companyId) {
                model.setValue("deptin", null);
            }

        }

        // 部门不为空且不是岗位模式时，按规则带出直接上级
        if (!"1".equals(model.getValue("inradiogroupfield")) && depObj != null) {
            List<Long> personIdList = IDispatchBillService.getInstance().invokeGetSuperiorByRule(view.getModel().getDataEntity(), "companyin", "inradiogroupfield", "");
            model.setValue("dispatchinsuperior", personIdList.toArray());
        }
    }

    /**
     * @description 计划岗位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanPos(IFormView view, ChangeData changeData) {
        // 重置计划国家、职位和直接上级
        view.getModel().setValue("plancountry", null);
        // The job and direct superior are cleared before the null check, so removing the position
        // also empties them. A new position fills plancountry, plandepin and planjob, and in
        // pattern "1" it also sets the planned superior. The planned-side cross-domain check with
        // code "2" runs last.
        view.getModel().setValue("planjob", null);
        view.getModel().setValue("dispatchplansup", null);
        Object newValue = changeData.getNewValue();
        if(Objects.isNull(newValue)){
            return;
        }
        IDataModel model = view.getModel();
        // 增加其他字段联动
        FORM_COMMON.setCountryAndDeptByPos(model, changeData, "plancountry", "plandepin", "planjob");
        String posPattern = model.getDataEntity().getString("radiogroupfield");
        if(HRStringUtils.equals(posPattern, "1")){
            // 岗位模式时，联动赋值直接上级
            FORM_COMMON.setInChargeByPos(model, "dispatchplansup", "plandepin", "radiogroupfield", "planpositionin");
        }

        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "2");
    }

    /**
     * @description 计划标准岗位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanStdPos(IFormView view, ChangeData changeData) {
        // Clears planjob and refills it from the planned standard position, then reruns the
        // planned-side cross-domain check.
        log.info("propChangePlanStdPos");
        view.getModel().setValue("planjob", null);
        // 标准岗位带入职位
        FORM_COMMON.setJobByStdPos(view.getModel(), changeData, "planjob");
        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "2");
    }

    /**
     * @description 计划职位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanJob(IFormView view, ChangeData changeData) {
        // Only reruns the planned-side cross-domain check; nothing is cleared.
        log.info("propChangePlanStdPos");
        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "2");
    }

    /**
     * @description 职位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangeJob(IFormView view, ChangeData changeData) {
        // Same as the planned job handler but with the actual-side code "3".
        log.info("propChangePlanStdPos");
        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "3");
    }

    /**
     * @description 岗位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePos(IFormView view, ChangeData changeData) {
        // Actual-side counterpart of propChangePlanPos. A new position fills countryin, deptin and
        // jobin, sets dispatchinsuperior when inradiogroupfield is "1", and then runs check "3".
        view.getModel().setValue("countryin", null);
        view.getModel().setValue("jobin", null);

        Object newValue = changeData.getNewValue();
        if(Objects.isNull(newValue)){
            return;
        }
        IDataModel model = view.getModel();
        FORM_COMMON.setCountryAndDeptByPos(model, changeData, "countryin", "deptin", "jobin");
        String radio = model.getDataEntity().getString("inradiogroupfield");
        if(HRStringUtils.equals(radio, "1")){
            // 岗位模式时，联动赋值直接上级
            FORM_COMMON.setInChargeByPos(model, "dispatchinsuperior", "deptin", "inradiogroupfield", "positionin");
        }

        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "3");
    }

    /**
     * @description 标准岗位改变
     *
     * @param view
     * @param changeData
     */
    private void propChangeStdPos(IFormView view, ChangeData changeData) {
        // Actual-side counterpart of propChangePlanStdPos, writing jobin and checking with "3".
        view.getModel().setValue("jobin", null);
        // 标准岗位带入职位
        FORM_COMMON.setJobByStdPos(view.getModel(), changeData, "jobin");
        // 检查跨域校验问题
        FORM_COMMON.validateCrossTransaction(view, "3");
    }


    /**
     * @description 岗位模式改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePlanPosPatternRadio(IFormView view, ChangeData changeData) {
        // Reapplies the planned-side visibility and required flags, then clears the five planned
        // position fields so no value from the old pattern remains. Outside pattern "1", the
        // planned superior is refilled by rule and planpositionin is blanked. In every case
        // dispatchplansup is then locked against editing.
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(view, "2");
        DispatchBillFormCommon.getInstance().posPatternFieldMustInputConsumer.accept(view, "2");
        IDataModel model = view.getModel();

        // 模式改变后，清空之前填写的岗位相关数据
        DispatchBillFormCommon.cleanData(view, Arrays.asList("plancountry", "planpositionin", "planstandardposin", "planjob", "dispatchplansup"));

        //岗位模式时
        if ("1".equals(model.getValue("radiogroupfield"))) {
            model.setValue("planstandardposin", null);
        } else {
            List<Long> personIdList = IDispatchBillService.getInstance().invokeGetSuperiorByRule(view.getModel().getDataEntity(), "plandepin", "radiogroupfield", "planpositionin");
            model.setValue("dispatchplansup", personIdList.toArray());
            model.setValue("planpositionin", null);
        }
        view.setEnable(Boolean.FALSE, "dispatchplansup");
    }

    /**
     * @description 岗位模式改变
     *
     * @param view
     * @param changeData
     */
    private void propChangePosPatternRadio(IFormView view, ChangeData changeData) {
        // Actual-side version: clears the five actual fields, refills dispatchinsuperior by rule
        // outside pattern "1", and always locks that field.
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(view, "3");
        DispatchBillFormCommon.getInstance().posPatternFieldMustInputConsumer.accept(view, "3");
        IDataModel model = view.getModel();

        // 模式改变后，清空之前填写的岗位相关数据
        DispatchBillFormCommon.cleanData(view, Arrays.asList("countryin", "standardposin", "positionin", "jobin", "dispatchinsuperior"));
        //非岗位模式时按规则带出直接上级
        if (!"1".equals(model.getValue("inradiogroupfield"))) {
            List<Long> personIdList = IDispatchBillService.getInstance().invokeGetSuperiorByRule(view.getModel().getDataEntity(), "deptin", "inradiogroupfield", "positionin");
            model.setValue("dispatchinsuperior", personIdList.toArray());
        }
        view.setEnable(Boolean.FALSE, "dispatchinsuperior");
    }


    /**
     * @description 根据部门字段设置公司
     *
     * @param dep
     * @param view
     */
    private void setCompanyByDep(String dep, IFormView view) {
        // The "plan" prefix maps plandepin to plancompanyin and planpositionin, and deptin to
        // companyin and positionin. comp is read before anything changes, so the final step can
        // tell a first choice from a switch.
        IDataModel model = view.getModel();
        String prefix = "";
        if (dep.startsWith("plan")) {
            prefix = "plan";
        }

        DynamicObject depObj = model.getDataEntity().getDynamicObject(dep);
        DynamicObject comp = model.getDataEntity().getDynamicObject(prefix + "companyin");

        // 部门清空时，清空公司、岗位、组织、主管、国家
        if (HRObjectUtils.isEmpty(depObj)) {
            // A cleared department empties the matching company, position, in-charge and country
            // fields, and also orgin and adminorgin, whichever department was cleared.
            model.setValue(prefix + "companyin", null);
            if ("1".equals(model.getValue("radiogroupfield"))) {
                model.setValue(prefix + "companyin", null);
            }
            model.setValue(prefix + "positionin", null);
            model.setValue("orgin", null);
            model.setValue("adminorgin", null);

            if (dep.startsWith("plan")) {
                model.setValue("dispatchplanincha", null);
                model.setValue("plancountry", null);
            } else {
                model.setValue("dispatchinincharge", null);
                model.setValue("countryin", null);
            }
            return;
        }
        //行政组织冗余值
        model.setValue("adminorgin", depObj);

        IOrgAboutService orgAboutService = ServiceFactory.getService(IOrgAboutService.class);
        //计算所属公司
        Long companyId = orgAboutService.calculateCompanyByDep(depObj);
        // The company is computed from the department, not taken from the user's earlier choice.
        model.setValue(prefix + "companyin", companyId);
        //所属部门主管
        List<Long> orgChargers = IDispatchBillService.getInstance().invokeGetMainChargeInfoByOrg(Collections.singletonList(depObj.getLong("id")));
        // Every main charge of the department goes into the in-charge field as an array of ids.
        Object[] objects = orgChargers.toArray();

        if (dep.startsWith("plan")) {
            model.setValue("dispatchplanincha", objects);
        } else {
            model.setValue("dispatchinincharge", objects);
        }

        //原公司为空时，不清空岗位等信息
        if (comp == null) {
            // Picking deptin on a bill with no companyin keeps positionin and countryin. Switching
            // deptin while companyin was already set clears the country, the direct superior and
            // the position.
            return;
        }

        // 清空岗位/出调相关信息
        if (dep.startsWith("plan")) {
            // 计划国家
            model.setValue("plancountry", null);
            // 计划直接上级
            model.setValue("dispatchplansup", null);
        } else {
            // 国家
            model.setValue("countryin", null);
            model.setValue("dispatchinsuperior", null);
        }

        model.setValue(prefix + "positionin", null);
    }

    /**
     * @description 动态计算区间天数
     *
     * @param propertyName faceTip定位的字段名
     * @param startKey     开始值的key
     * @param endKey       结束值的key
     * @param duration     天数计算结果字段名
     * @param view
     */
    private void calcPlanDuration(String propertyName, String startKey, String endKey, String duration, IFormView view) {
        IDataModel model = view.getModel();

        // getBetweenDays returns a flag saying both dates are present, plus the day count;
        // incomplete dates leave the duration as it was.
        Pair<Boolean, Long> dayRes = DispatchBillFormCommon.getInstance().getBetweenDays(startKey, endKey, model);
        if (!dayRes.getKey()) {
            // 没有完整日期，不进行计算
            return;
        }
        Long days = dayRes.getRight();
        model.setValue(duration, days);
        // A count of zero or less undoes the edit: the changed field and the duration are blanked
        // and a tip worded for the start or end side is shown on that field. Example: if a new end
        // date gives a count of 0, planenddate and planduration are cleared and the end-date tip
        // appears.
        if (days <= 0) {
            // 置空当前的改动
            model.setValue(propertyName, null);
            model.setValue(duration, null);
            String tip;
            if (propertyName.equals(startKey)) {
                // 开始日期应早于结束日期。
                tip = ResManager.loadKDString("开始日期应早于结束日期。", "DispatchBillFormPlugin_0", "hr-ham-formplugin", new Object[0]);
            } else {
                tip = ResManager.loadKDString("结束日期应晚于开始日期。", "DispatchBillFormPlugin_1", "hr-ham-formplugin", new Object[0]);
            }

            // 天数应大于0
            FieldTip fieldTip = DispatchBillFormCommon.getInstance().getDateFieldTip(propertyName, tip);
            view.showFieldTip(fieldTip);
        } else {
            model.setValue(duration, days);
        }
    }


    /**
     * @description 校验离岗日期与到岗日期的先后
     *
     * @param propertyName
     * @param startKey     开始值的key
     * @param endKey       结束值的key
     * @param view
     */
    private void calcLeaveWorkDate(String propertyName, String startKey, String endKey, IFormView view, boolean plan) {
        IDataModel model = view.getModel();

        // Same completeness rule as calcPlanDuration, but no duration is stored.
        Pair<Boolean, Long> dayRes = DispatchBillFormCommon.getInstance().getBetweenDays(startKey, endKey, model);
        if (!dayRes.getKey()) {
            // 没有完整日期，不进行计算
            return;
        }
        String tipLeaveDate;
        if (plan) {
            // 拟派入到岗日期
            tipLeaveDate = ResManager.loadKDString("拟派入到岗日期", "DispatchBillFormPlugin_4", "hr-ham-formplugin", new Object[0]);
        } else {
            // 派入到岗日期
            tipLeaveDate = ResManager.loadKDString("派入到岗日期", "DispatchBillFormPlugin_5", "hr-ham-formplugin", new Object[0]);
        }
        Long days = dayRes.getRight();
        // A count of zero or less blanks only the changed field. The label chosen above fills the
        // {0} placeholder, so the tip names the planned or the actual arrival date.
        if (days <= 0) {
            // 置空当前的改动
            model.setValue(propertyName, null);
            String tip;
            if (propertyName.equals(startKey)) {
                // 派出离岗日期应早于{0}。
                tip = MessageFormat.format(ResManager.loadKDString("派出离岗日期应早于{0}。", "DispatchBillFormPlugin_2", "hr-ham-formplugin", new Object[0]), tipLeaveDate);
            } else {
                tip = MessageFormat.format(ResManager.loadKDString("“{0}”应晚于派出离岗日期。", "DispatchBillFormPlugin_3", "hr-ham-formplugin", new Object[0]), tipLeaveDate);
            }

            // 到岗日期早于离岗日期
            FieldTip fieldTip = DispatchBillFormCommon.getInstance().getDateFieldTip(propertyName, tip);
            view.showFieldTip(fieldTip);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 清理脏数据，审批的时候没有走beforeDoOperation
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // When the page closes, applies setBizChanged (the same call used for affactionoperation)
        // to the bill number, the outbound snapshot fields and the inbound values that the
        // handlers above fill automatically.
        DispatchBillFormCommon.setBizChanged(dataEntity,
                "billno", "orgout", "adminorgout", "empgroupout", "countryout", "companyout", "deptout","cmpempout",
                "positionout", "standardposout", "dispatchasuperior", "dispatchaincharge",
                "orgin", "adminorgin", "person", "laborrelstatus", "radiogroupfield", "inradiogroupfield", "pospatternout","jobout");
    }
}
