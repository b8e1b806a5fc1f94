/*
 * Drives the layout and field filling of a dispatch change bill form. After data binding,
 * afterBindData picks a page routine from statusFun, keyed by "new", "edit" or the bill's
 * normalized change status. Each routine fills embedded pages into containers, then hides a fixed
 * set of flex panels and shows the rest. propertyChanged passes ermanfile and planenddate edits to
 * the matching handler in propChangeFun. Both maps are bound to the static INSTANCE, so the
 * handlers get the view as an argument and read INSTANCE's own fields, such as cleanFields.
 */
package kd.hr.ham.formplugin.web.change;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.hr.ham.business.domain.service.bill.IRecordChangeBillService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.constants.DispatchChangeBillConstants;
import kd.hr.ham.common.dispatch.constants.DispatchChangePageConstants;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.ham.common.dispatch.utils.HamNPEExpUtil;
import kd.hr.ham.formplugin.web.common.DispatchBillFormCommon;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外派变更单据编辑插件
 */
public class DispatchChangeRecordFormPlugin extends HRCoreBaseBillEdit
    implements DispatchChangeBillConstants, DispatchChangePageConstants {

  /**
   * Log written on each ermanfile change and each afterBindData branch.
   */
  private static final Log log = LogFactory.getLog(DispatchChangeRecordFormPlugin.class);
  private static final DispatchBillFormCommon billCommon = DispatchBillFormCommon.getInstance();
  /**
   * Built at class load only to back the method references in the two maps below; the plugin that
   * receives framework events is a different object.
   */
  private static final DispatchChangeRecordFormPlugin INSTANCE
      = new DispatchChangeRecordFormPlugin();

  /**
   * Seven entries: "new", "edit", and the status codes WAIT_SUBMIT, ALR_SUBMIT, PASS, NOT_PASS and
   * DISCARD. WAIT_RESUBMIT and APPROVING have no entry and reach one only through convertStatus.
   */
  private static final Map<String, Consumer<IFormView>> statusFun = new HashMap<>(16);
  /**
   * Keyed by property name; only ermanfile and planenddate have handlers, so propertyChanged
   * ignores other fields.
   */
  private static final Map<String, BiConsumer<IFormView, ChangeData>> propChangeFun =
      new HashMap<>(8);

  static {
    statusFun.put("new", INSTANCE::pageProcessNew);
    statusFun.put("edit", INSTANCE::pageProcessEdit);
    statusFun.put(RecordChangeStatusEnum.WAIT_SUBMIT.getCode(), INSTANCE::pageProcessWaitSubmit);
    statusFun.put(RecordChangeStatusEnum.ALR_SUBMIT.getCode(), INSTANCE::pageProcessSubmit);
    statusFun.put(RecordChangeStatusEnum.PASS.getCode(), INSTANCE::pageProcessPass);
    statusFun.put(RecordChangeStatusEnum.NOT_PASS.getCode(), INSTANCE::pageProcessNoPass);
    statusFun.put(RecordChangeStatusEnum.DISCARD.getCode(), INSTANCE::pageProcessDiscard);

    propChangeFun.put("ermanfile", INSTANCE::propChangeErManFile);
    propChangeFun.put("planenddate", INSTANCE::propChangeEndDate);
  }

  /**
   * Recomputes planduration from planstartdate and planenddate each time the planned end date is
   * edited.
   */
  private void propChangeEndDate(final IFormView view, final ChangeData changeData) {
    IDataModel model = view.getModel();
    Pair<Boolean, Long> dayRes = billCommon.getBetweenDays("planstartdate",
        "planenddate", model);
    // When the pair's key is false, planduration keeps its previous value instead of being
    // overwritten.
    if (!dayRes.getKey()) {
      return;
    }
    Long days = dayRes.getRight();
    model.setValue("planduration", days);

  }

  /**
   * Clears the derived fields first, so values from a previous selection never mix with the new
   * one. Then it either falls back to the new-bill layout or refills everything from the chosen
   * dispatch file and its latest dispatch record.
   */
  private void propChangeErManFile(final IFormView view, final ChangeData changeData) {
    cleanData(view);
    IDataModel model = view.getModel();
    Object newValue = changeData.getNewValue();
    log.info("dispatch_record_val: {}", newValue);

    // 重置
    if (Objects.isNull(newValue)) {
      // A cleared selection shows the same layout as an empty new bill.
      statusFun.get("new").accept(view);
      return;
    }
    DynamicObject dispatchErmanFile = ((DynamicObject) newValue);
    // 最新记录
    long dispatchErmanFileId = dispatchErmanFile.getLong("id");
    DynamicObject recordObj = DispatchRecordService.getInstance()
        .queryOneDispatchRecord(dispatchErmanFileId);
    HamNPEExpUtil.throwExp(recordObj, "no dispatch record for dispatchErmanFileId");
    // 外派任职档案 最晚记录不一致
    boolean errUserFlag = DispatchBillFormCommon
        .getInstance()
        .f7validateAndTipChange(view, dispatchErmanFile, recordObj);
    // When the validation flags the file, the selection is cleared and none of the fields below
    // are filled.
    if (errUserFlag) {
      model.setValue("ermanfile", null);
      return;
    }
    // b_ermanfile keeps a copy of the chosen file; afterLoadData fills it the same way for loaded
    // bills.
    view.getModel().setValue("b_ermanfile", newValue);
    // The record's boid is stored here, not its id.
    model.setValue("dispatchrecord", recordObj.getLong("boid"));
    model.setValue("depemp", dispatchErmanFile.get("depemp_id"));
    // main 任职档案
    long mainErmanFileId
        = DispatchBillFormCommon
        .getInstance().getMainErmanFileId(dispatchErmanFile);
    // File card fields are written before the record fields. Both calls pass the same two fields
    // to initDispatchOutInfo.
    initErManFileInfo(view, mainErmanFileId);
    initDispatchRecordInfo(view, recordObj);
    // 展示人员信息、外派信息 拉取外派记录
    noSavePerson(view);
    pageVisibleFlexEdit(view);
    dispatchCompareInfo(view);
  }


  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    // Acts only when a result exists, the operation succeeded and its validation also passed.
    OperationResult operationResult = args.getOperationResult();
    if (!HRObjectUtils.isEmpty(operationResult)
        && operationResult.isSuccess()) {
      // 界面校验失败时 不进行刷新
      if (!operationResult.getValidateResult().isSuccess()) {
        return;
      }
      String operateKey = args.getOperateKey();
      if (DispatchBillFormCommon.REFRESH_OPERATE_KEYS.contains(operateKey)) {
        // The show parameter is set to VIEW before refresh, so the reloaded page opens read-only.
        getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        getView().invokeOperation("refresh");
      }
      if ("modify".equals(operateKey)) {
        // 修改后设置成编辑状态
        getView().setStatus(OperationStatus.EDIT);
        getView().cacheFormShowParameter();
        // beforeBindData reads this cache key; while it is set, the bill is not forced back to
        // VIEW on the rebind that follows.
        getView().getPageCache().put("view", "1");
        getView().updateView();
      }
      if ("terminate".equals(operateKey)) {
        // Opens a modal confirm form, passing the bill id, entity id, operation key and a tip key,
        // so that form can act on this bill.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("ham_terminateconfirm");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("id", getModel().getDataEntity().getLong("id"));
        showParam.setCustomParam("billFormId", getView().getEntityId());
        showParam.setCustomParam("key", operateKey);
        showParam.setCustomParam("terminal_tip", "ham_dispatchrecordchg");
        getView().showForm(showParam);
      }
    }

  }

  /**
   * 外派记录 -> 外派信息
   */
  private void initDispatchRecordInfo(IFormView view, DynamicObject recordEntity) {
    // Record values go to the out/in org fields and dates, and the superior and in-charge back
    // fields are passed along.
    Map<String, Object> initParams = buildRecordParam(recordEntity);
    billCommon.initDispatchOutInfo(view, initParams, "superiorback",
        "inchargeback");
  }

  private void initErManFileInfo(IFormView view, long ermanFileId) {
    // 获取任职档案卡片字段
    Map<String, Object> ermanFileMap = IPersonAboutService.getInstance()
        .getCardFields(ermanFileId);
    // Card values use keys ending in _id; buildErmanFileObjMap maps them to the form's "back"
    // field names.
    Map<String, Object> initParams = buildErmanFileObjMap(ermanFileMap);
    billCommon.initDispatchOutInfo(view, initParams, "superiorback",
        "inchargeback");
  }


  /**
   * The empty-bill layout: the add-style header goes into billheadaddflex, and pageVisibleFlexNew
   * hides every data panel.
   */
  private void pageProcessNew(IFormView view) {
    // 页面布局
    Map<String, Object> params = getBillHeadParams(view);
    DispatchPageUtil
        .showPageInContainer(view, "ham_billheadadd", "billheadaddflex", params);
    // 页面状态
    pageVisibleFlexNew(view);
  }

  /**
   * Approved bills show both compare areas with the edit-style header and use the submit
   * visibility set.
   */
  private void pageProcessPass(IFormView view) {
    saveDataBillHead(view);
    // 变更信息 & 拉取外派 ...
    changeCompareInfo(view);
    dispatchCompareInfo(view);
    pageVisibleFlexSubmit(view);
  }

  /**
   * Same steps as pageProcessPass; only the visibility set differs.
   */
  private void pageProcessDiscard(IFormView view) {
    saveDataBillHead(view);
    // 变更信息 & 拉取外派 ...
    changeCompareInfo(view);
    dispatchCompareInfo(view);
    pageVisibleFlexDiscard(view);
  }

  /**
   * Used for both ADDNEW and EDIT form status. The id tells whether the bill has been saved yet.
   */
  private void pageProcessEdit(IFormView view) {
    IDataModel model = view.getModel();
    DynamicObject dataEntity = model.getDataEntity();
    long pkValue = dataEntity.getLong("id");
    // 拉取外派任职
    dispatchCompareInfo(view);
    // 普通新增
    if (0 == pkValue) {
      noSavePerson(view);
      pageVisibleFlexEdit(view);
    } else {
      // 已经保存过
      saveDataBillHead(view);
      pageVisibleFlexSave(view);
    }
  }


  /**
   * Layout for a bill that has not been saved: header in billheadaddflex and person card in
   * personcardflex.
   */
  private void noSavePerson(IFormView view) {
    // 头部
    Map<String, Object> params = getBillHeadParams(view);
    DispatchPageUtil.showPageInContainer(view, "ham_billheadadd", "billheadaddflex", params);
    // 人员信息
    billCommon.showPersonCard(view, "personcardflex");
    setMinDate(view);
  }

  /**
   * Stops the end date from being on or before the start date. A start on day D makes D+1 the
   * earliest end date the control offers.
   */
  private void setMinDate(IFormView view) {
    DateTimeEdit endDate = view.getControl("planenddate");
    Date startDate = view.getModel().getDataEntity().getDate("planstartdate");
    endDate.setMinDate(HRDateTimeUtils.addDay(startDate, 1L));
  }

  /**
   * Layout for a saved bill. It uses headpaneledit and headpanelperson, where noSavePerson uses
   * billheadaddflex and personcardflex.
   */
  private void saveDataBillHead(IFormView view) {
    Map<String, Object> params = getBillHeadParams(view);
    DispatchPageUtil.showPageInContainer(view, "ham_billheadedit", "headpaneledit", params);

    // 人员信息
    billCommon.showPersonCard(view, "headpanelperson");
  }

  private Map<String, Object> getBillHeadParams(IFormView view) {
    DynamicObject dataEntity = view.getModel().getDataEntity();
    // The form id tells the bill service which bill type the header parameters are built for.
    String billFormId = view.getFormShowParameter().getFormId();
    return IShowPageByBillService.getInstance().buildBillHeadParams(dataEntity, billFormId);
  }

  /**
   * A bill waiting for submit shows only the dispatch compare area; the change compare area is
   * added from submit onward.
   */
  private void pageProcessWaitSubmit(IFormView view) {
    dispatchCompareInfo(view);
    saveDataBillHead(view);
    pageVisibleFlexSave(view);
  }

  private void pageProcessSubmit(IFormView view) {
    changeCompareInfo(view);
    dispatchCompareInfo(view);
    // 保存后肯定有报审信息 需要展示页面
    saveDataBillHead(view);
    pageVisibleFlexSubmit(view);
  }

  /**
   * 变更信息比对区域
   */
  private void changeCompareInfo(IFormView view) {
    DynamicObject dataEntity = view.getModel().getDataEntity();
    String billFormId = view.getFormShowParameter().getFormId();
    DispatchPageUtil.showPageInContainer(view, "ham_compareinfo", "changecompareinfoflex",
        IShowPageByBillService.getInstance().buildCompareChangeInfo(dataEntity, billFormId));
  }

  /**
   * 外派信息比对区域
   */
  private void dispatchCompareInfo(IFormView view) {
    DynamicObject dataEntity = view.getModel().getDataEntity();
    String billFormId = view.getFormShowParameter().getFormId();
    DispatchPageUtil.showPageInContainer(view, "ham_compareinfo", "compareinfoflex",
        IShowPageByBillService.getInstance().buildCompareDispatchInfo(dataEntity, billFormId));
  }


  /**
   * Same pages as pageProcessSubmit, but in a different order, with its own visibility call.
   */
  private void pageProcessNoPass(IFormView view) {
    changeCompareInfo(view);
    dispatchCompareInfo(view);
    saveDataBillHead(view);
    pageVisibleFlexNoPass(view);
  }

  /**
   * Sets the window caption before the form opens. A new bill, or one opened with a preset
   * dispatchrecord, gets the "new" caption. Any other bill is read by its primary key, and the
   * person's name goes into the caption, with an empty string when the name is null.
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    FormShowParameter formShowParameter = e.getFormShowParameter();
    OperationStatus status = formShowParameter.getStatus();
    Object customParam = formShowParameter.getCustomParam("dispatchrecord");

    if (status == OperationStatus.ADDNEW || !Objects.isNull(customParam)) {
      setAddCaption(formShowParameter, ResManager.loadKDString("新增外派变更申请",
          "DispatchChangeRecordListPlugin_4", "hr-ham-formplugin", new Object[0]));
    } else {
      // The event source is cast to a bill show parameter so its primary key can be read.
      Object pkId = ((BillShowParameter) e.getSource()).getPkId();
      DynamicObject obj =
          IRecordChangeBillService.getInstance().queryOneDispatchChange((Long) pkId);
      setAddCaption(formShowParameter,
          ResManager.loadKDString("外派变更申请-%s", "DispatchChangeRecordFormPlugin_0", "hr-ham-formplugin",
              new Object[]{Optional.ofNullable(obj.getString("person.name")).orElse("")}));
    }

  }

  private void setAddCaption(FormShowParameter formShowParameter, String caption) {
    formShowParameter.setCaption(caption);
  }


  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    // The value passed as "dispatchrecord" is written into the ermanfile field, and that triggers
    // the ermanfile handler's filling.
    Object customParam = formShowParameter.getCustomParam("dispatchrecord");
    if (!Objects.isNull(customParam)) {
      getModel().setValue("ermanfile", customParam);
    }
    OperationStatus status = ((BillView) getView()).getStatus();
    // The bill status becomes VIEW unless the form is ADDNEW or the modify operation has left the
    // "view" cache key.
    if (HRObjectUtils.isEmpty(getView().getPageCache().get("view"))
        && OperationStatus.ADDNEW != status) {
      ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
    }
  }


  /**
   * Every list passed to visibleFlex names the panels to hide. This one hides all data areas,
   * leaving only the header, bill info, head person and init panels shown.
   */
  private void pageVisibleFlexNew(IFormView view) {
    List<String> flexes = Lists.newArrayList("billheadeditflex", "personcardflex", "compareinfoflex",
        "dispatchbackinfoflex", "dispatchdetailflex", "curhumanrelationflex", "backhumanrelationflex",
        "terminateflex", "attachmentpanel", "commentflex",
        "dispatchinflex", "changecompareinfoflex", "dispatchoutflex");
    visibleFlex(view, flexes);
  }

  private void pageVisibleFlexEdit(IFormView view) {
    // Unsaved edit: hides the edit header, the init panel, the change comparison and the terminate
    // panel.
    List<String> flexes = Lists.newArrayList("billheadeditflex", "initpanalflex",
        "changecompareinfoflex", "terminateflex", "initpanalflex");
    visibleFlex(view, flexes);
  }

  private void pageVisibleFlexSave(IFormView view) {
    // Saved but not submitted: hides the add header, bill info, person card, change comparison,
    // terminate and init panels.
    List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex",
        "changecompareinfoflex", "terminateflex", "initpanalflex");
    visibleFlex(view, flexes);
  }

  /**
   * After submit, dispatchdetailflex is hidden in place of changecompareinfoflex, so the change
   * comparison is shown.
   */
  private void pageVisibleFlexSubmit(IFormView view) {
    List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex",
        "dispatchdetailflex", "terminateflex", "initpanalflex");
    visibleFlex(view, flexes);
  }

  private void pageVisibleFlexNoPass(IFormView view) {
    // Same hidden set as pageVisibleFlexSubmit.
    List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex",
        "dispatchdetailflex", "terminateflex", "initpanalflex");
    visibleFlex(view, flexes);
  }

  /**
   * Differs from the submit set only in leaving terminateflex out, so the terminate panel is shown
   * for discarded bills.
   */
  private void pageVisibleFlexDiscard(IFormView view) {
    // 外派信息固定不展示
    List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex",
        "dispatchdetailflex", "initpanalflex");
    visibleFlex(view, flexes);
  }

  /**
   * Hides the given names, then shows every one of the 15 known panels not in that list. For
   * example, the New list matches 11 of them, so 4 are shown. A hidden name outside the 15, such
   * as curhumanrelationflex, is only ever hidden here.
   */
  private void visibleFlex(IFormView view, List<String> visibleFalseFlex) {
    List<String> allFlexes = Lists.newArrayList("billheadaddflex", "billheadeditflex",
        "billinfoflex", "headpanelperson", "personcardflex", "compareinfoflex",
        "dispatchbackinfoflex", "dispatchdetailflex", "initpanalflex", "terminateflex",
        "commentflex", "attachmentpanel", "dispatchinflex", "changecompareinfoflex",
        "dispatchoutflex");
    view.setVisible(Boolean.FALSE, visibleFalseFlex.toArray(new String[]{}));

    // allFlexes is a fresh list on each call, so removeAll never changes the caller's list or
    // shared state.
    allFlexes.removeAll(visibleFalseFlex);
    view.setVisible(Boolean.TRUE, allFlexes.toArray(new String[]{}));
  }

  /**
   * Chooses the layout in order: with no ermanfile it uses the new layout. For EDIT or ADDNEW
   * status it uses the edit layout. Otherwise the stored change status, after convertStatus,
   * selects the routine.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    // 决定几条审批记录是否展示
    billCommon.auditAreaShow(getView());

    DynamicObject dataEntity = getModel().getDataEntity();
    DynamicObject fileObj = dataEntity.getDynamicObject("ermanfile");
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    OperationStatus status = formShowParameter.getStatus();
    // 任职档案为空时按新增展示
    if (HRObjectUtils.isEmpty(fileObj)) {
      log.info("DispatchChangeRecordFormPlugin.afterBindData_NEW");
      statusFun.get("new").accept(getView());
      return;
    }
    if (OperationStatus.EDIT == status || OperationStatus.ADDNEW == status) {
      log.info("DispatchChangeRecordFormPlugin.afterBindData_EDIT");
      statusFun.get("edit").accept(getView());
      if (OperationStatus.EDIT == status) {
        // For a saved bill the edit routine does not go through noSavePerson, so the end-date
        // limit is set here for EDIT status.
        setMinDate(getView());
      }
      return;
    }

    // 展示页面
    String changeStatus = dataEntity.getString("changestatus");
    log.info("DispatchChangeRecordFormPlugin.afterBindData_StatusCode:{}_Name:{}", changeStatus,
        RecordChangeStatusEnum.getName(changeStatus));
    // Status codes with no statusFun entry after conversion show no layout routine at all.
    changeStatus = convertStatus(changeStatus);
    Consumer<IFormView> statusMethod = statusFun.get(changeStatus);
    if (!Objects.isNull(statusMethod)) {
      statusMethod.accept(getView());
    }
  }

  /**
   * Runs after the bill is loaded, so bills saved without a backup still have b_ermanfile before
   * any layout code reads it.
   */
  public void afterLoadData(final EventObject event) {
    // 备份任职档案为空时用任职档案补齐
    IDataModel model = this.getModel();
    if (model.getValue("b_ermanfile") == null) {
      model.setValue("b_ermanfile", model.getValue("ermanfile"));
    }
  }

  /**
   * Folds WAIT_RESUBMIT into WAIT_SUBMIT and APPROVING into ALR_SUBMIT, so those bills share the
   * matching layouts; any other code, NOT_PASS included, is returned unchanged.
   */
  private String convertStatus(String changeStatus) {
    if (HRStringUtils.equals(changeStatus, RecordChangeStatusEnum.WAIT_RESUBMIT.getCode())) {
      changeStatus = RecordChangeStatusEnum.WAIT_SUBMIT.getCode();
    } else if (HRStringUtils.equals(changeStatus, RecordChangeStatusEnum.ALR_SUBMIT.getCode())
        || HRStringUtils.equals(changeStatus, RecordChangeStatusEnum.APPROVING.getCode())) {
      changeStatus = RecordChangeStatusEnum.ALR_SUBMIT.getCode();
    } else if (HRStringUtils.equals(changeStatus, RecordChangeStatusEnum.NOT_PASS.getCode())) {
      changeStatus = RecordChangeStatusEnum.NOT_PASS.getCode();
    }
    return changeStatus;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    IDataEntityProperty property = e.getProperty();
    // Only the first entry of the change set reaches the handler.
    ChangeData changeData = e.getChangeSet()[0];
    String propertyName = property.getName();

    BiConsumer<IFormView, ChangeData> propHandler = propChangeFun.get(propertyName);
    if (!Objects.isNull(propHandler)) {
      propHandler.accept(getView(), changeData);
    }
  }


  /**
   * 由任职档案卡片字段构建初始化参数
   */
  private Map<String, Object> buildErmanFileObjMap(Map<String, Object> cardFields) {
    // Copies the card's _id values under the form's field names, for example org_id into orgback
    // and managingscope_id into cmpempback.
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
    params.put("laborrelstatus", cardFields.get("laborrelstatus_id"));
    params.put("person", cardFields.get("person_id"));
    params.put("orgback", cardFields.get("org_id"));
    params.put("cmpempback", cardFields.get("managingscope_id"));
    params.put("adminorgback", cardFields.get("affiliateadminorg_id"));
    params.put("empgroupback", cardFields.get("empgroup_id"));
    return params;
  }


  /**
   * The record's startdate fills both the header's planstartdate and the dispatch section's
   * startdate. Its planenddate and planduration fill enddate and duration.
   */
  private Map<String, Object> buildRecordParam(DynamicObject recordObj) {
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
    params.put("orgin", recordObj.get("orgin"));
    params.put("cmpempin", recordObj.get("cmpempin"));
    params.put("adminorgin", recordObj.get("adminorgin"));
    params.put("empgroupin", recordObj.get("empgroupin"));
    // 页面签表头
    params.put("planstartdate", recordObj.get("startdate"));
    // 页面签外派信息
    params.put("startdate", recordObj.get("startdate"));
    params.put("bdisptype", recordObj.get("disptype"));
    params.put("enddate", recordObj.get("planenddate"));
    params.put("duration", recordObj.get("planduration"));
    return params;
  }

  /**
   * 需要清理的字段
   */
  private final List<String> cleanFields = Lists.newArrayList(
      "orgback",
      "cmpempback",
      "adminorgback",
      "empgroupback",
      "orgin",
      "cmpempin",
      "adminorgin",
      "empgroupin",
      "startdate",
      "bdisptype",
      "enddate",
      "duration",
      "person",
      "planduration",
      "planstartdate",
      "dispatchrecord",
      "laborrelstatus",
      "depemp"
  );

  /**
   * Clears the shared cleanFields, then plandisptype, planenddate and description. Those three are
   * cleared here but are not in the list that beforeClosed passes on.
   */
  public void cleanData(IFormView view) {
    DispatchBillFormCommon.cleanData(view, cleanFields);
    DispatchBillFormCommon.cleanData(view,
        Lists.newArrayList("plandisptype", "planenddate", "description"));
  }

  // 关闭清理状态
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    DynamicObject dataEntity = getModel().getDataEntity(true);
    // These are appended to the instance list on each close, so a later call sees them as well.
    cleanFields.add("billno");
    cleanFields.add("number");
    // The whole field list, billno and number included, is passed with the data entity to
    // setBizChanged as the form closes.
    DispatchBillFormCommon
        .setBizChanged(dataEntity, cleanFields
            .toArray(new String[]{}));
  }
}
