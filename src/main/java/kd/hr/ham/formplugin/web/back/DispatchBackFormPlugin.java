/*
 * Drives the bill form for a dispatch return request, choosing which sub-pages to embed and which
 * panels to show from the bill's state. preOpenForm sets the caption. beforeBindData copies a
 * "dispatchrecord" custom parameter into ermanfile and forces view mode unless the page cache
 * holds the "view" flag. afterBindData then picks a handler from statusMap by whether ermanfile is
 * empty, the operation status and the stored backstatus. Choosing a dispatch file in
 * propertyChanged clears dependent fields, loads and checks the dispatch record, and fills the
 * return and record areas. afterDoOperation sets the "view" cache flag on modify, which links it
 * to beforeBindData.
 */
package kd.hr.ham.formplugin.web.back;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.constants.DispatchBackPageConstants;
import kd.hr.ham.common.dispatch.constants.DispbackBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.utils.HamNPEExpUtil;
import kd.hr.ham.formplugin.web.common.DispatchBillFormCommon;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

import org.apache.commons.lang3.tuple.Pair;

public class DispatchBackFormPlugin extends HRCoreBaseBillEdit implements DispbackBillConstants, DispatchBackPageConstants {
    private static final Log log = LogFactory.getLog(DispatchBackFormPlugin.class);
    /**
     * The static map binds its handlers to this separate instance, not to the plugin attached to
     * the open form, so every handler must work only through the IFormView it receives and never
     * through instance state such as this.getView() or this.getModel().
     */
    private static final DispatchBackFormPlugin INSTANCE = new DispatchBackFormPlugin();
    private static final DispatchBillFormCommon billCommon = DispatchBillFormCommon.getInstance();

    // page layout handler per bill status
    private static final Map<String, Consumer<IFormView>> statusMap = new HashMap<>(16);

    static {
        // "new" and "edit" are pseudo-keys that afterBindData picks from the form state. The
        // remaining keys are backstatus codes, looked up after convertStatus has mapped approving
        // to submitted and wait-resubmit to wait-submit.
        statusMap.put("new", INSTANCE::pageProcessNew);
        statusMap.put("edit", INSTANCE::pageProcessEdit);
        statusMap.put(DispatchBackStatusEnum.WAIT_SUBMIT.getCode(), INSTANCE::pageProcessWaitSubmit);
        statusMap.put(DispatchBackStatusEnum.ALR_SUBMIT.getCode(), INSTANCE::pageProcessSubmit);
        statusMap.put(DispatchBackStatusEnum.PASS.getCode(), INSTANCE::pageProcessPass);
        statusMap.put(DispatchBackStatusEnum.NOT_PASS.getCode(), INSTANCE::pageProcessNoPass);
        statusMap.put(DispatchBackStatusEnum.DISCARD.getCode(), INSTANCE::pageProcessDiscard);
    }

    /**
     * Used when no dispatch file is chosen: only the empty add-style head is embedded into
     * billheadaddflex before the new-layout panel list is applied.
     */
    private void pageProcessNew(IFormView view) {
        Map<String, Object> params = getBillHeadParams(view);
        DispatchPageUtil.showPageInContainer(view, "ham_billheadadd", "billheadaddflex", params);
        this.pageVisibleFlexNew(view);
    }

    /**
     * An id of 0 means the bill has not been saved yet, which happens in ADDNEW or EDIT after a
     * file was picked. That branch uses the add-style head plus a separate person card. A saved
     * bill gets the same saved-head layout as the wait-submit handler.
     */
    private void pageProcessEdit(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        long pkValue = dataEntity.getLong("id");
        if (0L == pkValue) {
            DynamicObject dispatchFileObj = dataEntity.getDynamicObject("ermanfile");
            // The person card is read for the main file derived from the dispatch file, not for
            // the dispatch file itself.
            long mainErmanFileId = DispatchBillFormCommon.getInstance().getMainErmanFileId(dispatchFileObj);
            Map<String, Object> params = IPersonAboutService.getInstance().getCardFields(mainErmanFileId);
            this.noSavePerson(view, params);
            this.pageVisibleFlexEdit(view);
            return;
        }
        this.saveDataBillHead(view);
        this.pageVisibleFlexSave(view);
        this.posAndStdPosVisible(view);
    }

    /**
     * The pass, not-pass and discard handlers all embed the saved head and then the comparison
     * page, and differ only in the panel list they pass to visibleFlex.
     */
    private void pageProcessPass(IFormView view) {
        this.saveDataBillHead(view);
        this.compareInfoPage(view);
        this.pageVisibleFlexSubmit(view);
    }

    private void pageProcessNoPass(IFormView view) {
        this.saveDataBillHead(view);
        this.compareInfoPage(view);
        this.pageVisibleFlexNoPass(view);
    }

    private void pageProcessDiscard(IFormView view) {
        this.saveDataBillHead(view);
        this.compareInfoPage(view);
        this.pageVisibleFlexDiscard(view);
    }

    /**
     * Layout for a file that is chosen but not saved. The head goes into billheadaddflex and the
     * card into personcardflex, whereas the saved layout puts the card into headpanelperson. It
     * also applies the position-pattern fields and the minimum dates.
     */
    private void noSavePerson(IFormView view, Map<String, Object> personCards) {
        IDataModel model = view.getModel();
        log.info("kd.hr.ham.formplugin.web.back.DispatchBackFormPlugin.noSavePerson");
        Map<String, Object> billHeadParam = this.getBillHeadParams(view);
        DispatchPageUtil.showPageInContainer(view, "ham_billheadadd", "billheadaddflex", billHeadParam);
        billCommon.showPersonCard(view, "personcardflex", personCards);
        this.posAndStdPosVisible(view);
        this.setDateMin(view, model);
    }

    /**
     * Both backdate and enddate must be at least one day after startdate, so a start date D gives
     * a minimum of D + 1 day for each picker. Call it only after startdate is filled.
     */
    private void setDateMin(IFormView view, IDataModel model) {
        DateTimeEdit backDate = view.getControl("backdate");
        Date startDate = model.getDataEntity().getDate("startdate");
        backDate.setMinDate(HRDateTimeUtils.addDay(startDate, 1L));
        DateTimeEdit dispatchEndDate = view.getControl("enddate");
        dispatchEndDate.setMinDate(HRDateTimeUtils.addDay(startDate, 1L));
    }

    /**
     * Saved-bill head: embeds ham_billheadedit into headpaneledit and shows the person card, read
     * for the main file, inside headpanelperson.
     */
    private void saveDataBillHead(IFormView view) {
        Map<String, Object> params = this.getBillHeadParams(view);
        DispatchPageUtil.showPageInContainer(view, "ham_billheadedit", "headpaneledit", params);
        DynamicObject dispatchErmanFile = view.getModel().getDataEntity().getDynamicObject("ermanfile");
        long mainErmanFileId = DispatchBillFormCommon.getInstance().getMainErmanFileId(dispatchErmanFile);
        Map<String, Object> personCards = IPersonAboutService.getInstance().getCardFields(mainErmanFileId);
        billCommon.showPersonCard(view, "headpanelperson", personCards);
    }

    /**
     * Both head layouts build their parameters from the current data entity and the form id, so a
     * head page embedded before ermanfile is set sees an entity without a file.
     */
    private Map<String, Object> getBillHeadParams(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String billFormId = view.getFormShowParameter().getFormId();
        return IShowPageByBillService.getInstance().buildBillHeadParams(dataEntity, billFormId);
    }

    private void pageProcessWaitSubmit(IFormView view) {
        this.saveDataBillHead(view);
        this.pageVisibleFlexSave(view);
        this.posAndStdPosVisible(view);
    }

    /**
     * For a submitted bill the comparison page is embedded before the head, the reverse of the
     * pass, not-pass and discard handlers.
     */
    private void pageProcessSubmit(IFormView view) {
        this.compareInfoPage(view);
        this.saveDataBillHead(view);
        this.pageVisibleFlexSubmit(view);
    }

    /**
     * The comparison parameters come from the bill entity and form id, and the page is embedded
     * into compareinfoflex.
     */
    private void compareInfoPage(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String billFormId = view.getFormShowParameter().getFormId();
        DispatchPageUtil.showPageInContainer(view, "ham_compareinfo", "compareinfoflex", IShowPageByBillService.getInstance().buildCompareBackInfo(dataEntity, billFormId));
    }

    /**
     * Sets the window caption before the form opens. A non-ADDNEW open without a dispatchrecord
     * parameter loads the bill by its pkId and puts the person's name into the caption, using an
     * empty string when the name is null. Any other open gets the generic new-request caption.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Object customParam = formShowParameter.getCustomParam("dispatchrecord");
        if (status != OperationStatus.ADDNEW && Objects.isNull(customParam)) {
            // This branch casts the event source to BillShowParameter and the pkId to Long, so it
            // expects the form to be opened as a bill with a numeric key.
            Object pkId = ((BillShowParameter)e.getSource()).getPkId();
            DynamicObject obj = IDispatchBackBillService.getInstance().queryOneDispatchBack((Long)pkId);
            this.setAddCaption(formShowParameter, ResManager.loadKDString("外派派返申请-%s", "DispatchBackFormPlugin_1", "hr-ham-formplugin", new Object[]{Optional.ofNullable(obj.getString("person.name")).orElse("")}));
        } else {
            this.setAddCaption(formShowParameter, ResManager.loadKDString("新增外派派返申请", "DispatchBackFormPlugin_0", "hr-ham-formplugin", new Object[0]));
        }

    }

    private void setAddCaption(FormShowParameter formShowParameter, String caption) {
        formShowParameter.setCaption(caption);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("dispatchrecord");
        // A caller that passes a dispatch file as the "dispatchrecord" custom parameter gets it
        // preselected in ermanfile before the data binds.
        if (!Objects.isNull(customParam)) {
            this.getModel().setValue("ermanfile", customParam);
        }

        OperationStatus status = ((BillView)this.getView()).getStatus();
        // The "view" page-cache flag is set only by a successful modify in afterDoOperation.
        // Without it every open that is not ADDNEW is forced to VIEW bill status, and with it the
        // EDIT status set by modify survives the following updateView.
        if (HRObjectUtils.isEmpty(this.getView().getPageCache().get("view")) && OperationStatus.ADDNEW != status) {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }

    }

    private void pageVisibleFlexNew(IFormView view) {
        // Panel list for the empty new layout, passed to visibleFlex together with the full panel
        // list.
        List<String> flexes = Lists.newArrayList("billheadeditflex", "personcardflex", "compareinfoflex", "dispatchbackinfoflex", "dispatchdetailflex", "curhumanrelationflex", "backhumanrelationflex", "terminateflex", "attachmentpanel", "commentflex");
        this.visibleFlex(view, flexes);
    }

    private void pageVisibleFlexEdit(IFormView view) {
        // Panel list used whenever a file is chosen but the bill is unsaved, both from
        // pageProcessEdit and right after a pick in propertyChanged.
        List<String> flexes = Lists.newArrayList("billheadeditflex", "compareinfoflex", "initpanalflex", "terminateflex", "initpanalflex");
        this.visibleFlex(view, flexes);
    }

    private void pageVisibleFlexSave(IFormView view) {
        List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex", "compareinfoflex", "terminateflex", "initpanalflex");
        this.visibleFlex(view, flexes);
    }

    private void pageVisibleFlexSubmit(IFormView view) {
        List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex", "dispatchdetailflex", "terminateflex", "initpanalflex");
        this.visibleFlex(view, flexes);
    }

    private void pageVisibleFlexNoPass(IFormView view) {
        List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex", "dispatchdetailflex", "terminateflex", "initpanalflex");
        this.visibleFlex(view, flexes);
    }

    private void pageVisibleFlexDiscard(IFormView view) {
        List<String> flexes = Lists.newArrayList("billheadaddflex", "billinfoflex", "personcardflex", "dispatchdetailflex", "initpanalflex");
        this.visibleFlex(view, flexes);
    }

    private void visibleFlex(IFormView view, List<String> visibleFalseFlex) {
        // The full set of twelve panel keys is fixed here. Each pageVisibleFlex* method supplies
        // only the second list, which the common helper weighs against this full set, so a newly
        // added panel must be listed here to take part.
        List<String> allFlexes = Lists.newArrayList("billheadaddflex", "billheadeditflex", "billinfoflex", "headpanelperson", "personcardflex", "compareinfoflex", "dispatchbackinfoflex", "dispatchdetailflex", "initpanalflex", "terminateflex", "commentflex", "attachmentpanel");
        DispatchBillFormCommon.getInstance().visibleFlexFalse(view, allFlexes, visibleFalseFlex);
    }

    /**
     * Example: a saved bill opened in VIEW with backstatus approving skips the first two branches,
     * convertStatus turns the code into submitted, and pageProcessSubmit runs. With no ermanfile
     * the "new" layout is used whatever the status.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DispatchBillFormCommon.getInstance().auditAreaShow(this.getView());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject fileObj = dataEntity.getDynamicObject("ermanfile");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (HRObjectUtils.isEmpty(fileObj)) {
            statusMap.get("new").accept(this.getView());
        } else if (OperationStatus.EDIT != status && OperationStatus.ADDNEW != status) {
            String backStatus = dataEntity.getString("backstatus");
            log.info("backStatus:{}", backStatus);
            backStatus = this.convertStatus(backStatus);
            Consumer<IFormView> statusMethod = statusMap.get(backStatus);
            // A backstatus code with no entry in statusMap leaves the layout exactly as bound,
            // with no embedded pages.
            if (!Objects.isNull(statusMethod)) {
                statusMethod.accept(this.getView());
            }
        } else {
            statusMap.get("edit").accept(this.getView());
            // ADDNEW gets its minimum dates through noSavePerson, but a saved bill in EDIT goes
            // through the saved-head path, which never sets them, so they are set here.
            if (OperationStatus.EDIT == status) {
                this.setDateMin(this.getView(), this.getView().getModel());
            }
        }

    }

    /**
     * Loaded bills without b_ermanfile get it copied from ermanfile, so they carry the same pair
     * of values that propertyChanged writes when a file is picked.
     */
    public void afterLoadData(EventObject event) {
        IDataModel model = this.getModel();
        if (model.getValue("b_ermanfile") == null) {
            model.setValue("b_ermanfile", model.getValue("ermanfile"));
        }

    }

    private void posAndStdPosVisible(IFormView view) {
        // The common position-pattern consumer is applied twice with two different codes, and
        // every layout that shows position fields calls this helper.
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(view, "4");
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(view, "5");
    }

    /**
     * Only approving and wait-resubmit are rewritten. Any other code, including not-pass, comes
     * back unchanged and is used directly as the statusMap key.
     */
    private String convertStatus(String backStatus) {
        if (backStatus.equals(DispatchBackStatusEnum.APPROVING.getCode())) {
            backStatus = DispatchBackStatusEnum.ALR_SUBMIT.getCode();
        } else if (backStatus.equals(DispatchBackStatusEnum.WAIT_RESUBMIT.getCode())) {
            backStatus = DispatchBackStatusEnum.WAIT_SUBMIT.getCode();
        } else if (backStatus.equals(DispatchBackStatusEnum.NOT_PASS.getCode())) {
            backStatus = DispatchBackStatusEnum.NOT_PASS.getCode();
        }

        return backStatus;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        log.info("kd.hr.ham.formplugin.web.back.DispatchBackFormPlugin.beforeDoOperation");
    }

    /**
     * Only the first entry of the change set is read, so a batch change of several rows is handled
     * as if only that first change happened.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String propertyName = property.getName();
        if (HRStringUtils.equals("ermanfile", propertyName)) {
            // Clearing comes before the lookup so that values from a previously chosen file never
            // stay next to the new one, even when the new pick fails validation.
            this.cleanData(this.getView());
            if (!Objects.isNull(newValue)) {
                DynamicObject dispatchErmanFile = (DynamicObject)newValue;
                long dispatchErmanFileId = dispatchErmanFile.getLong("id");
                DynamicObject recordObj = DispatchRecordService.getInstance().queryOneDispatchRecord(dispatchErmanFileId);
                // A dispatch file with no dispatch record stops processing with an exception that
                // carries the data-error message, before any field is written.
                HamNPEExpUtil.throwExp(recordObj, ResManager.loadKDString("数据异常", "DispatchBackFormPlugin_7", "hr-ham-formplugin", new Object[0]));
                boolean errUserFlag = DispatchBillFormCommon.getInstance().f7validateAndTip(this.getView(), dispatchErmanFile, recordObj);
                // When validation fails, ermanfile is reset to null and the method returns without
                // filling any area or changing the layout.
                if (errUserFlag) {
                    this.getModel().setValue("ermanfile", null);
                    return;
                }

                // b_ermanfile keeps the chosen dispatch file and dispatchrecord stores the
                // record's boid rather than its id.
                this.getView().getModel().setValue("b_ermanfile", newValue);
                long mainErmanFileId = DispatchBillFormCommon.getInstance().getMainErmanFileId(dispatchErmanFile);
                this.getModel().setValue("dispatchrecord", recordObj.getLong("boid"));
                Map<String, Object> params = IPersonAboutService.getInstance().getCardFields(mainErmanFileId);
                // The return area is filled from the person card and the record area from the
                // dispatch record, before the unsaved layout is drawn over them.
                this.initDispatchBackArea(params);
                this.initDispatchRecordArea(recordObj);
                this.noSavePerson(this.getView(), params);
                this.pageVisibleFlexEdit(this.getView());
            } else {
                statusMap.get("new").accept(this.getView());
            }
        }

        if (HRStringUtils.equals("enddate", propertyName)) {
            // duration is overwritten only when the helper's key is TRUE. Otherwise the old
            // duration stays in place even if the dates are no longer valid.
            Pair<Boolean, Long> dayRes = DispatchBillFormCommon.getInstance().getBetweenDays("startdate", "enddate", this.getModel());
            if (Boolean.TRUE.equals(dayRes.getKey())) {
                this.getModel().setValue("duration", dayRes.getRight());
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // Nothing happens unless the result exists and both the operation and its validation
        // succeeded.
        if (!HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess() && operationResult.getValidateResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            if (DispatchBillFormCommon.REFRESH_OPERATE_KEYS.contains(operateKey)) {
                // The show parameter is set to VIEW before the refresh, so the rebind in
                // afterBindData takes the backstatus branch instead of the "edit" one.
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }

            if ("modify".equals(operateKey)) {
                // The show parameter is cached and the "view" flag is stored so that
                // beforeBindData, run again by updateView, does not force the bill back to VIEW.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                this.getView().getPageCache().put("view", "1");
                this.getView().updateView();
            }

            if ("terminate".equals(operateKey)) {
                // Opens the terminate confirmation as a modal. It receives the bill id, the entity
                // id, the operation key and a tip key, and this form waits for no callback.
                FormShowParameter showParam = new FormShowParameter();
                showParam.setFormId("ham_terminateconfirm");
                showParam.getOpenStyle().setShowType(ShowType.Modal);
                showParam.setCustomParam("id", this.getModel().getDataEntity().getLong("id"));
                showParam.setCustomParam("billFormId", this.getView().getEntityId());
                showParam.setCustomParam("key", operateKey);
                showParam.setCustomParam("terminal_tip", "ham_dispback");
                this.getView().showForm(showParam);
            }
        }
    }

    private void initDispatchRecordArea(DynamicObject recordObj) {
        log.info("initDispatchRecordArea_recordAdminOrgIn:{}", recordObj.get("adminorgin"));
        Map<String, Object> recordInitParam = IDispatchBackBillService.getInstance().buildRecordAreaParam(recordObj);
        DynamicObjectCollection coll = recordObj.getDynamicObjectCollection("insuperior");
        // Superior and in-charge are multi-select fields, so their fbasedataid_id values are
        // collected into arrays before the common helper writes them to the named fields.
        Object[] superiorIds = coll.stream().map(col -> col.getLong("fbasedataid_id")).toArray();
        recordInitParam.put("insuperior", superiorIds);
        DynamicObjectCollection inchargeColl = recordObj.getDynamicObjectCollection("inincharge");
        Object[] inChargeIds = inchargeColl.stream().map(col -> col.getLong("fbasedataid_id")).toArray();
        recordInitParam.put("inincharge", inChargeIds);
        DispatchBillFormCommon.getInstance().initDispatchOutInfo(this.getView(), recordInitParam, "insuperior", "inincharge");
    }

    private void initDispatchBackArea(Map<String, Object> personCardFields) {
        Map<String, Object> backInitParam = IDispatchBackBillService.getInstance().buildBackAreaParam(personCardFields);
        // The current superior and in-charge values from the person card become the defaults for
        // the return-side fields.
        backInitParam.put("superiorback", personCardFields.get("superiorinfo"));
        backInitParam.put("inchargeback", personCardFields.get("chargeinfo"));
        DispatchBillFormCommon.getInstance().initDispatchOutInfo(this.getView(), backInitParam, "superiorback", "inchargeback");
    }

    /**
     * The same list serves two purposes: propertyChanged clears it and beforeClosed uses it as the
     * business fields, so editing it changes both behaviours.
     */
    private final List<String> cleanFields = Lists.newArrayList("dispatchrecord", "countryback", "companyback", "deptback", "positionback", "poststandardback", "orgback", "adminorgback", "empgroupback", "cmpempback", "superiorback", "inchargeback", "person", "countryin", "companyin", "deptin", "positionin", "poststandardin", "orgin", "adminorgin", "empgroupin", "cmpempin", "insuperior", "inincharge", "startdate", "duration", "baselocationin", "laborrelstatus", "pospatternback", "pospatternin");

    public void cleanData(IFormView view) {
        DispatchBillFormCommon.cleanData(view, this.cleanFields);
        // These four return-request inputs are cleared along with the others but are not part of
        // the business-field list used in beforeClosed.
        DispatchBillFormCommon.cleanData(view, Lists.newArrayList("dispbackreason", "backdate", "description", "baselocationback"));
    }

    /**
     * Before the form closes, the business-changed flags are set from cleanFields plus billno and
     * number, and fields not on the form are skipped. reachdate, if the entity has it, has its
     * flag cleared, so a change to that date alone does not count as a business change.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<String> bizFields = Lists.newArrayList(this.cleanFields);
        bizFields.add("billno");
        bizFields.add("number");
        DispatchBillFormCommon.setBizChanged(dataEntity, bizFields.toArray(new String[0]));
        e.setSkipNoField(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty reachDateProperty = properties.get("reachdate");
        if (!HRObjectUtils.isEmpty(reachDateProperty)) {
            dataEntityState.setBizChanged(reachDateProperty.getOrdinal(), false);
        }

    }
}
