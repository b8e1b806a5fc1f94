/*
 * Shared helper for dispatch bill forms. It sets controls as mandatory, enabled or visible, clears
 * and fills model fields, and loads sub-pages such as the bill head, person card and comparison
 * view into containers. It also runs pre-checks before a return or change bill is raised; these
 * show notifications and return true when a blocking error was found. One instance is reached
 * through getInstance. The check helpers pass a "0"/"1" string flag along a chain in which each
 * step may raise it to "1" but never lowers it. The two BiConsumer fields drive the
 * position-pattern layout and mandatory rules for the pattern config key they receive.
 */
package kd.hr.ham.formplugin.web.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.repository.bill.RecordChangeRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.bill.IRecordChangeBillService;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.common.dispatch.bean.DispatchStatusBean;
import kd.hr.ham.common.dispatch.bean.PosPatternConfig;
import kd.hr.ham.common.dispatch.bean.PosPatternConfigBean;
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.ham.common.dispatch.utils.HamNPEExpUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Only one instance exists: the constructor is private and the instance comes from the holder
 * class, so the two BiConsumer fields below are bound to that single object.
 */
public class DispatchBillFormCommon implements DispatchBillConstants {
    private static final Log log = LogFactory.getLog(DispatchBillFormCommon.class);
    /**
     * Fetched once at class load and shared by every method that needs card fields,
     * cross-validation parameters or the primary file lookup.
     */
    private static final IPersonAboutService personService = IPersonAboutService.getInstance();
    /**
     * Immutable set: callers can test membership, but add or remove throws
     * UnsupportedOperationException.
     */
    public static Set<String> REFRESH_OPERATE_KEYS = ImmutableSet.of("save", "submit", "unsubmit");
    /**
     * DISPATCH_INFO and PLAN_DISPATCH_INFO hold actual and planned keys in the same order (reason,
     * type, start, end). All four lists are immutable, so they must not be passed as the allFlexes
     * argument of visibleFlexFalse, which removes items from that list.
     */
    public static final List<String> DISPATCH_INFO = ImmutableList.of("dispreason", "disptype", "startdate", "enddate");
    public static final List<String> PLAN_DISPATCH_INFO = ImmutableList.of("plandispreason", "plandisptype", "planstartdate", "planenddate");
    public static final List<String> DISPATCH_DETAIL = ImmutableList.of("countryin", "deptin", "cmpempin", "inradiogroupfield", "baselocationin", "reachdate");
    public static final List<String> PLAN_DISPATCH_DETAIL = ImmutableList.of("plancountry", "plandepin", "plancmpempin", "radiogroupfield", "planreachdate");

    /**
     * Shortcut that makes every listed field mandatory.
     */
    public void setFieldsMustInput(IFormView view, List<String> fields) {
        setFieldsMustInput(view, fields, true);
    }
    /**
     * 设置字段是否必录
     *
     * @param view 页面
     * @param fields 字段列表
     * @param flag 是否必录
     */
    public void setFieldsMustInput(IFormView view, List<String> fields, boolean flag) {
        // Applies the same flag to each key in list order. An empty list changes nothing, and a
        // repeated key is simply set twice.
        fields.forEach(field -> {
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        });
    }
    /**
     * 设置单个字段是否必录
     *  @param view 页面
     * @param field 字段
     * @param isMustInput 是否必录
     */
    public void setFieldsMustInput(IFormView view, String field, boolean isMustInput) {
        // Wraps the single key in a one-element list so all three overloads share one loop.
        setFieldsMustInput(view, Collections.singletonList(field), isMustInput);
    }

    /**
     * 展示单据跨事务校验提示语,并且返回是否含有不允许提交异常
     *
     * @param view 视图对象
     * @param crossValidateDto 校验参数
     * @param isPos 为true时不展示提示类消息
     * @return 是否存在错误
     */
    public boolean tipCrossValidateRes(IFormView view, CrossValidateParamDto crossValidateDto, boolean isPos) {
        // Message types are handled as follows: "ignore" is skipped, "error" always shows an error
        // and makes the result true, and any other type shows a tip unless isPos is true. Example:
        // messages [error, warn, ignore] with isPos false give one error, one tip and a return of
        // true. With isPos true the result is still true, but only the error is shown.
        boolean flag = false;
        // The service turns the parameter DTO into a result whose message list drives the loop
        // below.
        CrossValidateResDto crossValidateResDto = personService.buildCrossValidateParams(crossValidateDto);
        List<CrossValidateMsg> validateMsg = crossValidateResDto.getMsgs();
        for (CrossValidateMsg msg : validateMsg) {
            String msgType = msg.getMsgType();
            if (HRStringUtils.equals(msgType, "ignore")) {
                continue;
            }
            if (HRStringUtils.equals(msgType, "error")) {
                flag = true;
                view.showErrorNotification(msg.getMsgInfo());
                continue;
            }
            if(!isPos) {
                view.showTipNotification(msg.getMsgInfo());
            }
        }
        return flag;
    }
    /**
     * 设置字段的业务修改状态
     *  @param dataEntity 数据实体
     * @param isChanged 是否已修改
     * @param propKeys 属性键
     */
    public static void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
        // Unknown keys are skipped without error. For a base data property the companion
        // "<key>_id" property is flagged too, when it exists. Example: "person" as base data flags
        // the ordinals of both "person" and "person_id".
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for(String propKey: propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            if(property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
                // The check uses the property found for propKey. The variable is then reused for
                // the "_id" lookup, which may be null, hence the Optional.
                if(property instanceof BasedataProp) {
                    property = properties.get(propKey+ "_id");
                    Optional.ofNullable(property).ifPresent((p)-> {
                        dataEntityState.setBizChanged(p.getOrdinal(), isChanged);
                    });
                }
            }
        }
    }
    /**
     * 设置BUS状态改为未修改
     *  @param dataEntity 数据实体
     * @param propKeys 属性键
     */
    public static void setBizChanged(DynamicObject dataEntity, String... propKeys) {
        // Defaults to false, marking the listed properties as not changed by the user.
        setBizChanged(dataEntity, false, propKeys);
    }

    /**
     * 清除数据
     *
     * @param view 页面
     */
    public static void cleanData(IFormView view) {
        // The two radio groups are reset to "1" instead of null. They are not in the clear list,
        // so they keep that value after the list is cleared.
        List<String> cleanFields = Arrays.asList("countryout", "companyout", "deptout", "positionout", "standardposout", "orgout", "adminorgout",
                "empgroupout", "dispatchasuperior", "dispatchaincharge", "cmpempout", "person", "laborrelstatus", "plandepin", "planpositionin",
                "plancountry", "plancompanyin", "plancmpempin", "planstandardposin", "dispatchplansup", "dispatchplanincha", "planreachdate",
                "deptin", "positionin", "countryin", "companyin", "cmpempin", "standardposin", "baselocationin", "dispatchinsuperior",
                "dispatchinincharge", "reachdate", "disptype", "dispreason", "startdate", "enddate", "duration","leavedate", "plandispreason", "plandisptype",
                "planstartdate", "planenddate", "planduration", "description", "orgin", "adminorgin", "dependencyin", "dependencytypein", "pospatternout", "jobout");
        view.getModel().setValue("radiogroupfield", "1");
        view.getModel().setValue("inradiogroupfield", "1");
        // Every other field in the list is set to null through the model, in list order.
        cleanData(view, cleanFields);
    }

    public static void cleanData(IFormView view, List<String> fields) {
        fields.forEach(field -> {
            // An empty list leaves the model untouched.
            view.getModel().setValue(field, null);
        });
    }

    /**
     * Only error messages are shown here, because isPos is true. Both results are ignored, so this
     * method notifies the user but blocks nothing.
     */
    public void validateCrossTransaction(IFormView view, String type) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        CrossValidateParamDto crossDto = personService.getCrossValidateParamByCardFields(dataEntity, type);
        tipCrossValidateRes(view, crossDto, true);
        tipDirectorValidate(view, dataEntity);
    }

    /**
     * 提示董事校验
     *
     * @param view       视图对象
     * @param dataEntity 数据实体
     * @return boolean true 校验不通过并已提示，false 校验通过
     */
    public boolean tipDirectorValidate(IFormView view, DynamicObject dataEntity) {
        // The page type is resolved from the form id. The service returns true when the check
        // fails, and in that case the tip pattern is filled with the person's name as argument
        // {0}.
        String billFormId = view.getFormShowParameter().getFormId();
        DispatchPageTypeEnum dispatchPageType = DispatchPageTypeEnum.getEnumByCode(billFormId);
        boolean billRes = IDispatchBillService.getInstance().validateDispatchAsDirector(dataEntity, dispatchPageType);
        if (billRes) {
            String tip = IDispatchBillService.getInstance().getDirectorTip(dispatchPageType, dataEntity);
            view.showErrorNotification(MessageFormat.format(tip, dataEntity.getString("person.name")));
        }
        return billRes;
    }

    /**
     * 构建页面 状态bean
     *
     * @param view 视图对象
     * @return 页面状态
     */
    public DispatchStatusBean getDispatchStatusBean(IFormView view) {
        // The show parameter is cast to BillShowParameter, so this is only valid on bill views.
        // The in, out and dispatch status codes are mapped to enums, while the in/out order and
        // audit status stay as raw strings.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        String outInOrder = dataEntity.getString("disoutinorder");
        String outStatus = dataEntity.getString("outstatus");
        String inStatus = dataEntity.getString("instatus");
        String billName = view.getFormShowParameter().getFormId();
        String dispatchStatus = dataEntity.getString("dispatchstatus");
        String auditStatus = dataEntity.getString("auditstatus");
        DispatchStatusBean dispatchStatusBean = new DispatchStatusBean();
        dispatchStatusBean.setOutInOrder(outInOrder);
        dispatchStatusBean.setBillStatus(billStatus);
        dispatchStatusBean.setInStatus(DispatchInStatusEnum.getEnumByCode(inStatus));
        dispatchStatusBean.setOutStatus(DispatchOutStatusEnum.getEnumByCode(outStatus));
        dispatchStatusBean.setDispatchStatus(DispatchStatusEnum.getEnumByCode(dispatchStatus));
        dispatchStatusBean.setAuditStatus(auditStatus);
        dispatchStatusBean.setBillName(billName);
        dispatchStatusBean.setSubmit(dataEntity.getBoolean("issubmit"));
        log.info("dispatchStatusBean billName : {}, inStatus: {}, outStatus: {}", dispatchStatusBean.getBillName(), dispatchStatusBean.getInStatus(), dispatchStatusBean.getOutStatus());
        return dispatchStatusBean;
    }

    /**
     * The JVM initialises this holder only on the first getInstance call. Class initialisation
     * makes creating the instance thread-safe without locks.
     */
    private static class DispatchFormCommonMethodHolder {
        private static final DispatchBillFormCommon INSTANCE = new DispatchBillFormCommon();
    }

    private DispatchBillFormCommon() {
    }

    public static DispatchBillFormCommon getInstance() {
        return DispatchFormCommonMethodHolder.INSTANCE;
    }

    /**
     * 显示单据头
     *
     * @param view 视图层
     */
    public void showBillHeadAdd(IFormView view) {
        // Add mode shows only the bill head. Whether the add or edit head page is used is decided
        // inside showBillHead from the bill status.
        showBillHead(view);
    }

    /**
     * 显示单据头和人员卡片
     *
     * @param view 视图层
     */
    public void showBillHeadEdit(IFormView view) {
        // Edit mode also loads the person card, built from the current data entity, into
        // headpanelperson.
        showBillHead(view);
        Map<String, Object> cardFields = personService.getCardFields(view.getModel().getDataEntity());
        showPersonCard(view, "headpanelperson", cardFields);
    }

    /**
     * 显示对比信息
     *
     * @param view 视图层
     */
    public void showBillCompareInfo(IFormView view, boolean isShowDispatchInInfo) {
        // The comparison page is always loaded into compareinfoap. The flag only decides whether
        // the dispatch-in panel is shown or hidden.
        String formId = view.getFormShowParameter().getFormId();
        DynamicObject billData = view.getModel().getDataEntity();
        DispatchPageUtil.showPageInContainer(view, "ham_compareinfo", "compareinfoap",
                IShowPageByBillService.getInstance().buildCompareInfo(billData, formId));
        if (isShowDispatchInInfo) {
            Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(4);
            Map<String, Object> tipMap = Maps.newHashMapWithExpectedSize(4);
            // Only the zh_CN entry of the panel title is replaced, with the localised "dispatch-in
            // info" text.
            tipMap.put("zh_CN", ResManager.loadKDString("派入信息", "DispatchBillListCommon_10", "hr-ham-formplugin"));
            itemMap.put("text", tipMap);
            view.updateControlMetadata("panel_dispinfo", itemMap);
            // Hides the out, plan and in detail blocks before showing the read-only in-detail
            // flex, so only one detail layout is visible.
            view.setVisible(Boolean.FALSE, "dipatchdetailoutflex", "dipatchdetailplanflex", "dispatchdetailin");
            List<String> dispatchInfoFields = Arrays.asList("dispreason", "disptype", "startdate", "enddate", "duration");
            dispatchInfoFields.forEach(field -> {
                // Copies each value into its "view" counterpart, e.g. "startdate" into
                // "startdateview", read through the model's current value.
                view.getModel().setValue(field + "view", view.getModel().getValue(field));
            });
            view.setVisible(Boolean.TRUE, "dipatchdetailinflex", "dispreasonview", "disptypeview", "startdateview", "enddateview", "durationview");
            // These two digest fields are read straight from the data entity rather than through
            // model.getValue.
            view.getModel().setValue("companyindigest", billData.get("companyin"));
            view.getModel().setValue("deptindigest", billData.get("deptin"));
        } else {
            view.setVisible(Boolean.FALSE, "panel_dispinfo");
        }
    }

    /**
     * Uses only the "personCardParams" entry of the service result. Unlike the two-argument
     * overload, it takes ready card fields and also makes the target container visible.
     */
    public void showPersonCard(IFormView view, String targetKey, Map<String, Object> cardFields) {
        Map<String, Map<String, Object>> personChangeParams = personService.buildPersonChangeParams(cardFields);
        Map<String, Object> personCardParams = personChangeParams.get("personCardParams");
        DispatchPageUtil.showPageInContainer(view, "ham_personalcard", targetKey, personCardParams);
        view.setVisible(Boolean.TRUE, targetKey);
    }

    /**
     * The certificate check runs first. A non-empty message returns true at once and skips every
     * later check. Otherwise status, ongoing return bill and cross checks each may raise the flag.
     * Example: an invalid record plus an ongoing return bill give two errors and true.
     */
    public boolean f7validateAndTip(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj) {
        String hrCertValMsg = getCertValidateMsg(dispatchErmanFile.getLong("person.id"), ResManager.loadKDString("派返", "DispatchBillFormPlugin_13", "hr-ham-formplugin"));
        if (HRStringUtils.isNotEmpty(hrCertValMsg)) {
            view.showErrorNotification(hrCertValMsg);
            return true;
        }
        String flag = "0";
        String statusTip = ResManager.loadKDString("所选人员“{0}”的外派档案为已失效，不可发起派返。", "DispatchBackFormPlugin_3", "hr-ham-formplugin");
        // The flag is threaded through each step, so one failing step is enough to block even if
        // later steps pass.
        flag = ermanFileStatusValid(view, dispatchErmanFile, recordObj, flag, statusTip);
        flag = backBillValidate(view, dispatchErmanFile, flag);
        // isF7 is true, so non-error cross-check messages are shown as tips as well.
        flag = crossValidate(view, dispatchErmanFile, flag, true);
        // Runs after the blocking checks and never affects the result; an ongoing change bill
        // produces only a tip.
        changeBillValidate(view, dispatchErmanFile, recordObj.getLong("id"));
        return "1".equals(flag);
    }

    /**
     * Logs the client URL, then returns the certificate validation message. Callers treat any
     * non-empty message as blocking.
     */
    public String getCertValidateMsg(Long personId,String busMsg){
        String clientUrl = RequestContext.get().getClientUrl();
        log.info("DispatchBillFormCommon.getCertValidateMsg_{}",clientUrl);
        return HRCertValidateServiceHelper.getValidataMsg(personId,busMsg);
    }

    /**
     * Operation-time variant of f7validateAndTip. It has no certificate check and no change-bill
     * tip, and cross-check tips are suppressed.
     */
    public boolean f7validateAndTipOp(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj, Long id) {
        String flag = "0";
        String statusTip = ResManager.loadKDString("所选人员“{0}”的外派档案为已失效，不可发起派返。", "DispatchBackFormPlugin_3", "hr-ham-formplugin");
        flag = ermanFileStatusValid(view, dispatchErmanFile, recordObj, flag, statusTip);
        // When the return-bill repository reports that this id exists, the ongoing return-bill
        // check is skipped.
        if (!DispatchBackRepository.getInstance().isExists(id)) {
            flag = backBillValidate(view, dispatchErmanFile, flag);
        }
        flag = crossValidate(view, dispatchErmanFile, flag, false);
        return "1".equals(flag);
    }

    /**
     * Runs two independent checks that can both notify: an INVALID record status, and a pending
     * termination task found by boid. Either one sets the flag to "1".
     */
    private String ermanFileStatusValid(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj, String flag, String statusTip) {
        log.info("ermanFileStatusValid_dispatchErmanFile:{}", dispatchErmanFile.getPkValue());
        String recordStatus = recordObj.getString("dispstatus");
        log.info("ermanFileStatusValid_recordStatus:{}", recordStatus);
        if (DispatchRecordStatusEnum.INVALID.getCode().equals(recordStatus)) {
            view.showErrorNotification(MessageFormat.format(statusTip, dispatchErmanFile.getString("name")));
            flag = "1";
        }
        boolean hasTempRecord = DispatchRecordRepository.getInstance().hasTempRecordTermSource(recordObj.getLong("boid"));
        if(hasTempRecord){
            view.showErrorNotification(ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。", "DispatchRecordServiceImpl_6", "hr-ham-business"));
            flag = "1";
        }
        return flag;
    }


    /**
     * Same as ermanFileStatusValid except that the pending-task lookup uses hasTempRecord instead
     * of hasTempRecordTermSource.
     */
    private String ermanFileStatusValidChange(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj, String flag, String statusTip) {
        log.info("ermanFileStatusValid_dispatchErmanFile:{}", dispatchErmanFile.getPkValue());
        String recordStatus = recordObj.getString("dispstatus");
        log.info("ermanFileStatusValid_recordStatus:{}", recordStatus);
        if (DispatchRecordStatusEnum.INVALID.getCode().equals(recordStatus)) {
            view.showErrorNotification(MessageFormat.format(statusTip, dispatchErmanFile.getString("name")));
            flag = "1";
        }
        boolean hasTempRecord = DispatchRecordRepository.getInstance().hasTempRecord(recordObj.getLong("boid"));
        if(hasTempRecord){
            view.showErrorNotification(ResManager.loadKDString("当前档案存在“待生效”的终止任务，请勿重复操作。", "DispatchRecordServiceImpl_6", "hr-ham-business"));
            flag = "1";
        }
        return flag;
    }

    /**
     * Mirrors f7validateAndTip for change bills: certificate check first, then record status, then
     * an already processing change bill for this record. That bill's number is put into the error
     * message.
     */
    public boolean f7validateAndTipChange(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj) {
        String hrCertValMsg = getCertValidateMsg(dispatchErmanFile.getLong("person.id"),ResManager.loadKDString("变更", "DispatchBillFormPlugin_14", "hr-ham-formplugin"));
        if (HRStringUtils.isNotEmpty(hrCertValMsg)) {
            view.showErrorNotification(hrCertValMsg);
            return true;
        }
        String flag = "0";
        String statusTip = ResManager.loadKDString("所选人员“{0}”的外派档案为已失效，不可发起变更。", "DispatchBackFormPlugin_4", "hr-ham-formplugin");
        flag = ermanFileStatusValidChange(view, dispatchErmanFile, recordObj, flag, statusTip);
        DynamicObject changeObj = IRecordChangeBillService.getInstance().queryProcessingByRecord(recordObj.getLong("id"));
        log.info("f7validateAndTip_changeObj_empty: {}", changeObj);
        if (!HRObjectUtils.isEmpty(changeObj)) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”已经存在于变更单据（{1}）中。", "DispatchBackFormPlugin_6", "hr-ham-formplugin"), dispatchErmanFile.getString("name"), changeObj.getString("billno")));
            flag = "1";
        }
        return "1".equals(flag);
    }

    /**
     * When the change-bill repository reports that this id exists, the processing change-bill
     * lookup is skipped, so only the record status checks apply.
     */
    public boolean f7validateAndTipChangeOp(IFormView view, DynamicObject dispatchErmanFile, DynamicObject recordObj, Long id) {
        String flag = "0";
        String statusTip = ResManager.loadKDString("所选人员“{0}”的外派档案为已失效，不可发起变更。", "DispatchBackFormPlugin_4", "hr-ham-formplugin");
        flag = ermanFileStatusValidChange(view, dispatchErmanFile, recordObj, flag, statusTip);
        if (!RecordChangeRepository.getInstance().isExists(id)) {
            DynamicObject changeObj = IRecordChangeBillService.getInstance().queryProcessingByRecord(recordObj.getLong("id"));
            log.info("f7validateAndTip_changeObj_empty: {}", changeObj);
            if (!HRObjectUtils.isEmpty(changeObj)) {
                view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”已经存在于变更单据（{1}）中。", "DispatchBackFormPlugin_6", "hr-ham-formplugin"), dispatchErmanFile.getString("name"), changeObj.getString("billno")));
                flag = "1";
            }
        }
        return "1".equals(flag);
    }

    /**
     * Unlike tipCrossValidateRes, no message type is skipped: every non-error message, "ignore"
     * included, is shown as a tip when isF7 is true. Errors always set the flag.
     */
    private String crossValidate(IFormView view, DynamicObject ermanFile, String flag, boolean isF7) {
        IDispabackPersonChangeService instance = IDispabackPersonChangeService.getInstance();
        CrossValidateParamDto validDto = instance.getCrossValidateParamByRecordObj(ermanFile);
        CrossValidateResDto validResDto = instance.executePersonOverlapCheckByParam(validDto);
        for (CrossValidateMsg msg : validResDto.getMsgs()) {
            String msgInfo = msg.getMsgInfo();
            if ("error".equals(msg.getMsgType())) {
                flag = "1";
                view.showErrorNotification(msgInfo);
            } else if (isF7) {
                view.showTipNotification(msgInfo);
            }
        }
        return flag;
    }

    /**
     * Looked up by record id. A processing change bill only raises a tip asking the user to
     * confirm; it never changes the validation flag.
     */
    private void changeBillValidate(IFormView view, DynamicObject dispatchErmanFile, long recordId) {
        DynamicObject changeObj = IRecordChangeBillService.getInstance().queryProcessingByRecord(recordId);
        log.info("f7validateAndTip_changeObj_empty: {}", changeObj);
        // 已有处理中的变更单时仅提示
        if (!HRObjectUtils.isEmpty(changeObj)) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”当前已有进行中的外派变更单“{1}”，请确认是否继续发起派返。", "DispatchBackFormPlugin_2", "hr-ham-formplugin"), dispatchErmanFile.getString("name"), changeObj.getString("billno")));
        }
    }

    /**
     * Looked up by the file's own id. An ongoing return bill sets the flag and shows its bill
     * number in the error.
     */
    private String backBillValidate(IFormView view, DynamicObject ermanFile, String flag) {
        DynamicObject backObj = IDispatchBackBillService.getInstance().queryOnGoingByErManFile(ermanFile.getLong("id"));
        log.info("f7validateAndTip_backObj_empty: {}", backObj);
        // 已有单据且处理中则校验不通过
        if (!HRObjectUtils.isEmpty(backObj)) {
            // 校验不通过
            flag = "1";
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”当前已有进行中的派返单（{1}）。", "DispatchBackFormPlugin_5", "hr-ham-formplugin"), ermanFile.getString("name"), backObj.getString("billno")));
        }
        return flag;
    }

    /**
     * 显示人员卡片
     */
    public void showPersonCard(IFormView view, String targetKey) {
        // Builds the card fields from the current bill data. Unlike the three-argument overload,
        // it does not change the container's visibility.
        DynamicObject billData = view.getModel().getDataEntity();
        log.info("start_request_getCardFields_method");
        Map<String, Object> cardFields = personService.getCardFields(billData);
        log.info("end_request_getCardFields_method");
        Map<String, Map<String, Object>> personChangeParams = personService.buildPersonChangeParams(cardFields);
        Map<String, Object> personCardParams = personChangeParams.get("personCardParams");
        DispatchPageUtil.showPageInContainer(view, "ham_personalcard", targetKey, personCardParams);
    }

    /**
     * 显示单据头
     *
     * @param view 视图对象
     */
    private void showBillHead(IFormView view) {
        // ADDNEW loads the add head page into headpaneladd. Every other status loads the edit head
        // page into headpaneledit, with the same parameters in both cases.
        IShowPageByBillService showPageService = IShowPageByBillService.getInstance();
        log.info("kd.hr.ham.business.domain.service.common.IShowPageByBillService->{}", showPageService);
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        DynamicObject billData = view.getModel().getDataEntity();
        String billFormId = view.getFormShowParameter().getFormId();
        log.info("showBillHead_start: {}", parameter.getBillStatus());
        if (parameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            DispatchPageUtil.showPageInContainer(view, "ham_billheadadd", "headpaneladd",
                    showPageService.buildBillHeadParams(billData, billFormId));
        } else {
            DispatchPageUtil.showPageInContainer(view, "ham_billheadedit", "headpaneledit",
                    showPageService.buildBillHeadParams(billData, billFormId));
        }
        log.info("showBillHead_end: {}", parameter.getBillStatus());
    }

    /**
     * 根据外派档案的员工获取主档案id
     *
     * @param dispatchErmanFile 外派档案
     * @return {@link Long}
     */
    public long getMainErmanFileId(DynamicObject dispatchErmanFile) {
        // The primary file is found through the file's employee_id, not its person id. The id is
        // read only after the result has been passed to HamNPEExpUtil.throwExp.
        long employeeId = dispatchErmanFile.getLong("employee_id");
        DynamicObject primaryErManFile = personService.getPrimaryErManFile(employeeId);
        HamNPEExpUtil.throwExp(primaryErManFile, "select primary by personId fail");
        return primaryErManFile.getLong("id");
    }

    /**
     * 赋值初始页面参数
     *
     * @param view 视图对象
     * @param initParams 页面参数值
     * @param keySuperior 派出上级
     * @param keyInCharge 派出负责人
     */
    public void initDispatchOutInfo(IFormView view, Map<String, Object> initParams, String keySuperior, String keyInCharge) {
        // Changes the caller's map in place: the two person entries are first turned into id
        // arrays. Then every entry, not just those two, is written to the model under its own key,
        // so each key must be a model field.
        initParams.forEach((key, val) -> {
            log.info("initParams_key:{}-value:{}", key, val);
        });
        processListParam(initParams, keySuperior);
        processListParam(initParams, keyInCharge);
        initParams.forEach((key, value) -> {
            view.getModel().setValue(key, value);
        });
    }

    /**
     * 人员列表参数处理，转为id数组
     *
     * @param initParams 页面参数值
     * @param key 参数键
     */
    private void processListParam(Map<String, Object> initParams, String key) {
        // 存在列表值处理
        Object obj = initParams.get(key);
        // A missing or null entry is left as is. A DynamicObjectCollection or a List of maps
        // becomes an Object array of ids, and an Object array is kept unchanged. Any other type
        // fails the List cast. Example: [{id:1}, {id:2}] becomes [1, 2].
        if (!Objects.isNull(obj)) {
            if (obj instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) obj;
                log.info("coll:{}", coll);
                // Each element's "id" is read as a long and boxed, so the array holds Long values.
                Object[] objects = coll.stream().map(col->col.getLong("id")).toArray();
                initParams.put(key, objects);
                return;
            }
            else if (obj instanceof Object[]) {
                return;
            }
            List<Map<String, Object>> complexList = (List<Map<String, Object>>) obj;
            // 取数组 id 字段
            Object[] ids = complexList.stream().map(map -> map.get("id")).toArray();
            initParams.put(key, ids);
        }
    }

    /**
     * 通过岗位带出国别、组织和职位
     *
     * @param model        数据模型
     * @param changeData   更改数据
     * @param countryKey   国家
     * @param deptKey      dept 键
     * @param jobKey 岗位任职Key
     */
    public void setCountryAndDeptByPos(IDataModel model, ChangeData changeData, String countryKey, String deptKey, String jobKey) {
        // An empty new position leaves the country, department and job fields unchanged rather
        // than clearing them. Otherwise all three are filled from the position's country, admin
        // org and job references.
        Object newValue = changeData.getNewValue();
        if (!HRObjectUtils.isEmpty(newValue)) {
            DynamicObject newPos = (DynamicObject) newValue;
            long countryId = newPos.getLong("countryregion.id");
            long adminOrgId = newPos.getLong("adminorg.id");
            long jobId = newPos.getLong("job.id");
            log.info("get country and dept by position countryId: {}, adminOrgId : {}", countryId, adminOrgId);
            model.setValue(countryKey, countryId);
            model.setValue(deptKey, adminOrgId);
            model.setValue(jobKey, jobId);
        }
    }

    /**
     * 通过标准岗位带出职位
     *
     * @param model        数据模型
     * @param changeData   更改数据
     * @param jobKey 岗位任职Key
     */
    public void setJobByStdPos(IDataModel model, ChangeData changeData, String jobKey) {
        // An empty new standard position leaves the job field unchanged. Otherwise the job comes
        // from the standard position's job reference.
        Object newValue = changeData.getNewValue();
        if (!HRObjectUtils.isEmpty(newValue)) {
            DynamicObject newStdPos = (DynamicObject) newValue;
            long jobId = newStdPos.getLong("job.id");
            model.setValue(jobKey, jobId);
        }
    }

    /**
     * 通过岗位带出派入负责人
     *
     * @param model       数据模型
     * @param inChargeKey 负责人键
     * @param orgField    组织字段
     * @param patternField    岗位模式字段
     * @param positionField    岗位字段
     */
    public void setInChargeByPos(IDataModel model, String inChargeKey, String orgField, String patternField, String positionField) {
        // The ids are written as an array. When the position field is empty this is an empty
        // array.
        List<Long> personIds = getPersonIdsByPosition(model.getDataEntity(), orgField, patternField, positionField);
        model.setValue(inChargeKey, personIds.toArray());
    }

    /**
     * 根据岗位获取上级人员ids
     *
     * @param dataEntity 数据实体
     * @param orgField   组织字段
     * @param patternField  岗位模式字段
     * @param positionField  岗位字段
     * @return {@link List}<{@link Long}>
     */
    private List<Long> getPersonIdsByPosition(DynamicObject dataEntity, String orgField, String patternField, String positionField) {
        // The superior rule service is called only when the position field holds a value;
        // otherwise the empty list is returned.
        List<Long> personIds = new ArrayList<>();
        DynamicObject position = dataEntity.getDynamicObject(positionField);
        if (position != null) {
            personIds = IDispatchBillService.getInstance().invokeGetSuperiorByRule(dataEntity, orgField, patternField, positionField);
        }
        return personIds;
    }

    /**
     * 是否二次提交
     *
     * @param obj 单据数据
     * @return boolean
     */
    public static boolean isSecondSubmit(DynamicObject obj) {
        // True only when both the in and out status are non-empty; one empty status makes it
        // false.
        String inStatus = obj.getString("instatus");
        String outStatus = obj.getString("outstatus");
        return HRStringUtils.isNotEmpty(inStatus) && HRStringUtils.isNotEmpty(outStatus);
    }

    /**
     * Counts days inclusively, after converting both dates in the system default time zone. Same
     * day gives 1, end one day after start gives 2, and end one day before start gives 0. If
     * either date is missing the pair is (FALSE, 0).
     */
    public Pair<Boolean, Long> getBetweenDays(String startKey, String endKey, IDataModel model) {
        Date start = model.getDataEntity().getDate(startKey);
        Date end = model.getDataEntity().getDate(endKey);
        if(!HRObjectUtils.isEmpty(start) && !HRObjectUtils.isEmpty(end)) {
            LocalDate startLocalDate = LocalDate.from(start.toInstant().atZone(ZoneId.systemDefault()));
            LocalDate endLocalDate = LocalDate.from(end.toInstant().atZone(ZoneId.systemDefault()));
            return Pair.of(Boolean.TRUE, ChronoUnit.DAYS.between(startLocalDate, endLocalDate) + 1);
        }
        return Pair.of(Boolean.FALSE, 0L);
    }

    /**
     * 审核界面显示
     *
     * @param view 视图对象
     */
    public void auditAreaShow(IFormView view) {
        // 审核区域显示
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // rightpanel is visible only when the audit status is neither "A" nor "G", there is no
        // businessKey custom parameter, and issubmit is true. Any one of the other cases hides it.
        String auditStats = dataEntity.getString("auditstatus");
        boolean isSubmit = dataEntity.getBoolean("issubmit");
        String bizKey = (String)view.getFormShowParameter().getCustomParam("businessKey");
        boolean showAuditPanel = HRStringUtils.equals(auditStats, "A") || HRStringUtils.equals(auditStats, "G") || !HRStringUtils.isEmpty(bizKey) || !isSubmit;
        view.setVisible(!showAuditPanel, "rightpanel");
    }

    /**
     * Builds an unsuccessful warning tip for the given field. Its delete rule always watches
     * planstartdate and planenddate with the action "isChange", whatever propertyName is.
     */
    public FieldTip getDateFieldTip(String propertyName, String tip) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(propertyName);
        fieldTip.setLevel(FieldTip.FieldTipsLevel.Warning);
        fieldTip.setSuccess(false);
        fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
        fieldTip.setTip(tip);
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Arrays.asList("planstartdate", "planenddate"));
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    /**
     * Shows the listed flexes and hides every other flex in allFlexes.
     */
    public void  visibleFlexTrue(IFormView view, List<String> allFlexes, List<String> visibleFalseFlex) {
        visibleFlexFalse(view, allFlexes, visibleFalseFlex, Boolean.TRUE);
    }

    public void visibleFlexFalse(IFormView view, List<String> allFlexes, List<String> visibleFalseFlex) {
        visibleFlexFalse(view, allFlexes, visibleFalseFlex, Boolean.FALSE);
    }

    /**
     * Sets the listed flexes to visible, removes them from allFlexes, and sets the rest to the
     * opposite value. Example: all [a, b, c], listed [b], visible TRUE shows b and hides a and c.
     * allFlexes must be mutable.
     */
    public void visibleFlexFalse(IFormView view, List<String> allFlexes, List<String> visibleFalseFlex, Boolean visible) {
        view.setVisible(visible, visibleFalseFlex.toArray(new String[0]));
        allFlexes.removeAll(visibleFalseFlex);
        view.setVisible(!visible, allFlexes.toArray(new String[0]));
    }

    public void visibleFlexFalse(IFormView view, List<String> visibleFalseFlex) {
        // A fresh mutable list of the page's thirteen flexes is built on each call, because the
        // four-argument overload removes items from it.
        List<String> allFlexes = Lists.newArrayList("headpaneladd", "headflex", "panel_billinfo", "personcardap", "compareinfoap",
                "panel_business", "planpanel_business", "panel_dispinfo", "inpersonnelinfoflex", "terminatersnflex", "descriptionflex", "attachmentpanel", "initpanalflex");
        getInstance().visibleFlexFalse(view, allFlexes, visibleFalseFlex);
    }

    public void visibleFlexTrue(IFormView view, List<String> visibleFalseFlex) {
        List<String> allFlexes = Lists.newArrayList("headpaneladd", "headflex", "panel_billinfo", "personcardap", "compareinfoap",
                "panel_business", "planpanel_business", "panel_dispinfo", "inpersonnelinfoflex", "terminatersnflex", "descriptionflex", "attachmentpanel", "initpanalflex");
        getInstance().visibleFlexTrue(view, allFlexes, visibleFalseFlex);
    }

    public void noPersonPage(IFormView view) {
        // Only the bill info, add head and init panels stay visible; every other page flex is
        // hidden.
        visibleFlexTrue(view, Lists.newArrayList("panel_billinfo", "headpaneladd", "initpanalflex"));
    }

    /**
     * These listed flexes are hidden and the rest shown. Status "A" hides the actual business
     * panel, while "B" and "C" hide the planned one instead.
     */
    public void personNoSavePage(IFormView view) {
        List<String> flexes = Lists.newArrayList("headflex", "initpanalflex", "terminatersnflex", "compareinfoap");
        String pageFlexStatus = getDispatchPageFlexStatus(view);
        if ("A".equals(pageFlexStatus)) {
            flexes.add("panel_business");
        } else {
            flexes.add("planpanel_business");
        }
        visibleFlexFalse(view, flexes);
        positionAreaVisible(view);
    }

    public void positionAreaVisible(IFormView view) {
        // Applies the position-pattern visibility rule with config key "1".
        posPatternFieldConsumer.accept(view, "1");
    }

    /**
     * 获取页面区块状态：A 派出单且派出派入顺序为1；C 其他派出单或派入布局单；B 其余单据
     *
     * @param view 视图对象
     * @return {@link String}
     */
    public String getDispatchPageFlexStatus(IFormView view) {
        // Example: ham_dispatchout with in/out order "1" gives "A", ham_dispatchout with another
        // order gives "C", ham_dispatchinlayout gives "C", and any other form gives "B".
        DispatchStatusBean statusBean = getDispatchStatusBean(view);
        String billName = statusBean.getBillName();
        String order = statusBean.getOutInOrder();
        if ("ham_dispatchout".equals(billName) && "1".equals(order)) {
            return "A";
        } else if ("ham_dispatchout".equals(billName) || "ham_dispatchinlayout".equals(billName)) {
            return "C";
        }
        return "B";
    }

    /**
     * Looks up the field keys for the given type and reads the pattern value from the data entity.
     * Pattern "2" shows only job, "0" shows the standard position and job, and any other value,
     * empty included, shows the position and job. The job field is visible in every branch.
     */
    public BiConsumer<IFormView, String> posPatternFieldConsumer = (view, type) -> {
        PosPatternConfigBean posPatternConfigKey = PosPatternConfig.CONFIG.get(type);
        String patternKey = posPatternConfigKey.getPatternKey();
        String posPattern = view.getModel().getDataEntity().getString(patternKey);
        String stdPosKey = posPatternConfigKey.getStdPosKey();
        String posKey = posPatternConfigKey.getPosKey();
        String jobKey = posPatternConfigKey.getJobKey();
        if("2".equals(posPattern)) {
            view.setVisible(Boolean.TRUE, jobKey);
            view.setVisible(Boolean.FALSE, stdPosKey, posKey);
        }else if("0".equals(posPattern)){
            view.setVisible(Boolean.TRUE, stdPosKey, jobKey);
            view.setVisible(Boolean.FALSE, posKey);
        }else {
            view.setVisible(Boolean.TRUE, posKey, jobKey);
            view.setVisible(Boolean.FALSE, stdPosKey);
        }
    };
    /**
     * Sets the mandatory and enabled state for the same three patterns. Only pattern "2" enables
     * the job field; "0" and every other value disable it. Each branch makes exactly one of the
     * three fields mandatory and the other two optional.
     */
    public BiConsumer<IFormView, String> posPatternFieldMustInputConsumer = (view, type) -> {
        PosPatternConfigBean posPatternConfigKey = PosPatternConfig.CONFIG.get(type);
        String patternKey = posPatternConfigKey.getPatternKey();
        String posPattern = view.getModel().getDataEntity().getString(patternKey);
        String stdPosKey = posPatternConfigKey.getStdPosKey();
        String posKey = posPatternConfigKey.getPosKey();
        String jobKey = posPatternConfigKey.getJobKey();
        String superiorKey = posPatternConfigKey.getSuperiorKey();
        // The superior field's enabled state is changed only in EDIT status. In any other status
        // it is left as it is.
        OperationStatus status = view.getFormShowParameter().getStatus();
        // 编辑状态
        if (OperationStatus.EDIT == status) {
            // 岗位模式为1时上级不可编辑，否则可编辑
            view.setEnable(!"1".equals(posPattern), superiorKey);
        }
        if("2".equals(posPattern)) {
            // 任职
            setFieldsMustInput(view, jobKey, true);
            setFieldsMustInput(view, Arrays.asList(posKey, stdPosKey), false);
            view.setEnable(true, jobKey);
        }else if("0".equals(posPattern)){
            // 标准岗位
            setFieldsMustInput(view, stdPosKey, true);
            setFieldsMustInput(view, Arrays.asList(posKey, jobKey), false);
            // 职位不可编辑
            view.setEnable(false, jobKey);
        }else {
            // 岗位必录
            setFieldsMustInput(view, posKey, true);
            setFieldsMustInput(view, Arrays.asList(stdPosKey, jobKey), false);
            view.setEnable(false, jobKey);
        }
    };


}
