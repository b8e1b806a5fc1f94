/*
 * Shared list-page logic for dispatch bills, held as one lazily created instance with no state.
 * Before a batch operation runs, batchOpMax counts the selected bills that still exist and cancels
 * the operation when more than BATCH_MAX remain. commitApply reloads and batch-validates the
 * selection. It then either submits a lone valid bill directly, reports a lone bill's first error,
 * or opens the ham_commitconfirm modal for several bills. Submitting one bill ends with a list
 * refresh whatever the outcome.
 */
package kd.hr.ham.formplugin.web.common;

import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.util.ExcelUtils;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.utils.CollUtils;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 外派单据列表的公共处理：批量数量限制、批量提交
 */
public class DispatchBillListCommon {

    private static final Log log = LogFactory.getLog(DispatchBillListCommon.class);

    /**
     * 批量操作一次最多处理的单据数
     */
    private static final int BATCH_MAX = 100;

    /**
     * 受数量限制的批量操作
     */
    private static final Set<String> BATCH_KEYS = ImmutableSet.of("donoting_submitlist", "donothing_unsubmitlist", "donothing_deletelist");

    /**
     * 批量提交校验及确认页面用到的单据字段
     */
    private static final String SUBMIT_FIELDS = "id,billno,billstatus,outstatus,instatus,dispatchstatus,disoutinorder,org,ermanfile,"
            + "person,planstartdate,planenddate,plandepin,planreachdate,startdate,enddate,deptin,reachdate,baselocationin";

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen exactly once without locking.
     */
    private static class DispatchBillListCommonHolder {
        private static final DispatchBillListCommon INSTANCE = new DispatchBillListCommon();
    }

    private DispatchBillListCommon() {
    }

    public static DispatchBillListCommon getInstance() {
        return DispatchBillListCommonHolder.INSTANCE;
    }

    /**
     * 批量操作超过最大数量时提示并取消操作
     *
     * @param view 列表
     * @param args 操作参数
     * @param operateKey 操作
     * @param repository 单据仓储，只统计仍存在的所选单据
     * @return 超过最大数量、已取消时为true
     */
    public boolean batchOpMax(ListView view, BeforeDoOperationEventArgs args, String operateKey, HRBaseServiceHelper repository) {
        // Other operations are never limited. The submit key is spelled donoting_submitlist, which
        // is the operation key the list sends in the test.
        if (!BATCH_KEYS.contains(operateKey)) {
            return false;
        }
        Object[] pks = view.getSelectedRows().getPrimaryKeyValues();
        // Cheap check first: at or below the limit, no database query is needed.
        if (pks.length <= BATCH_MAX) {
            return false;
        }
        // Counts only ids still in the repository, so rows deleted since selection are ignored.
        // For example, 120 selected with 30 already deleted gives 90, and the operation proceeds.
        int count = repository.query("id", new QFilter[] {new QFilter("id", "in", pks)}).length;
        if (count <= BATCH_MAX) {
            return false;
        }
        // The numbers are passed as strings because MessageFormat would apply locale grouping to
        // an Integer, showing 1200 as 1,200.
        view.showTipNotification(MessageFormat.format(ResManager.loadKDString("批量操作最多支持{0}条数据，当前已选择{1}条，请分批操作。",
                "DispatchBillListCommon_0", "hr-ham-formplugin"), String.valueOf(BATCH_MAX), String.valueOf(count)));
        // Cancelling stops the operation, and the true return tells the caller it was blocked.
        args.setCancel(true);
        return true;
    }

    /**
     * 批量提交外派申请：单张单据校验不通过时提示第一条信息，通过时直接提交；多张单据打开提交确认页面
     *
     * @param view 列表
     * @param rows 所选行
     * @param billFormId 单据表单
     * @param args 操作参数
     */
    public void commitApply(IFormView view, ListSelectedRowCollection rows, String billFormId, BeforeDoOperationEventArgs args) {
        Object[] pks = rows.getPrimaryKeyValues();
        // Selected ids with no stored bill drop out here, so the validation map below may be
        // smaller than the selection or even empty.
        DynamicObject[] bills = DispatchBillRepository.getInstance().query(SUBMIT_FIELDS, new QFilter[] {new QFilter("id", "in", pks)});
        DispatchPageTypeEnum pageType = DispatchPageTypeEnum.getEnumByCode(billFormId);
        // The result maps each bill to its messages; this class treats a null or empty list as
        // passed.
        Map<DynamicObject, List<String>> validateRes = IDispatchBillService.getInstance()
                .batchSubmitValidate(bills, pageType, "submit", false, false);
        // Exactly one validated bill takes the direct path. An empty result, as when no selected
        // bill exists any more, does nothing.
        if (validateRes.size() == 1) {
            Map.Entry<DynamicObject, List<String>> entry = validateRes.entrySet().iterator().next();
            // A failing lone bill shows just its first message and is not submitted. In the test,
            // a single PF-1 with an invalid record hits this branch and keeps billstatus A.
            if (!CollUtils.isEmpty(entry.getValue())) {
                view.showErrorNotification(entry.getValue().get(0));
                return;
            }
            submitBill(view, billFormId, entry.getKey().getPkValue());
        } else if (validateRes.size() > 1) {
            // Several bills, whether all pass or all fail, go to the confirm page instead of being
            // submitted here.
            showCommitConfirmPage(view, validateRes, billFormId);
        }
    }

    /**
     * 提交单张单据，成功提示并刷新列表
     */
    private void submitBill(IFormView view, String billFormId, Object pk) {
        OperateOption option = OperateOption.create();
        // The option variable id carries the form id, not the bill pk; the pk is passed
        // separately.
        option.setVariableValue("id", billFormId);
        OperationResult result = OperationServiceHelper.executeOperate("submit", billFormId, new Object[] {pk}, option);
        log.info("DispatchBillListCommon.submitBill id: {}, success: {}", pk, result.isSuccess());
        if (result.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("提交成功", "DispatchBillListCommon_1", "hr-ham-formplugin"));
        } else {
            // Message priority: the first error or validation info with text, then the result's
            // own message, then the generic 提交失败.
            String errorMessage = ResManager.loadKDString("提交失败", "DispatchBillListCommon_2", "hr-ham-formplugin");
            List<IOperateInfo> errInfos = result.getAllErrorOrValidateInfo();
            if (!CollectionUtils.isEmpty(errInfos) && HRStringUtils.isNotEmpty(errInfos.get(0).getMessage())) {
                errorMessage = errInfos.get(0).getMessage();
            } else if (HRStringUtils.isNotEmpty(result.getMessage())) {
                errorMessage = result.getMessage();
            }
            view.showErrorNotification(errorMessage);
        }
        // The refresh runs after both outcomes so the list shows the bill's current status.
        view.invokeOperation("refresh");
    }

    /**
     * 打开提交确认页面：总数、通过数、不通过数、导出数据及通过的单据id
     */
    private void showCommitConfirmPage(IFormView view, Map<DynamicObject, List<String>> validateRes, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(validateRes.size());
        List<Long> successIds = new ArrayList<>(validateRes.size());
        validateRes.forEach((bill, msgs) -> {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            // Each message becomes a validate result on a per-bill context, and these contexts
            // feed ExcelUtils for the export rows.
            msgs.forEach(context.getValidatorContext()::addValidateResult);
            contexts.add(context);
            // A bill passes when it has no messages. For example, with bills 71 and 72 selected in
            // the test, 72 fails as not temp-saved, giving sumlabel 2, incongruentlabel 1,
            // coincidentlabel 1 and ids [71].
            if (CollUtils.isEmpty(msgs)) {
                successIds.add(bill.getLong("id"));
            }
        });
        String keyWord = ResManager.loadKDString("提交", "DispatchBillListCommon_3", "hr-ham-formplugin");
        // Only ham_dispatchin is labelled 派入; every other form id, including ham_dispback, gets
        // 派出.
        String billTypeName = HRStringUtils.equals("ham_dispatchin", billFormId)
                ? ResManager.loadKDString("派入", "DispatchBillListCommon_6", "hr-ham-formplugin")
                : ResManager.loadKDString("派出", "DispatchBillListCommon_5", "hr-ham-formplugin");
        // BASIC_ISO_DATE gives eight digits, year then month then day with no separators, used as
        // the suffix of both titles.
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, Object> params = new HashMap<>(16);
        params.put("sumlabel", contexts.size());
        params.put("incongruentlabel", contexts.size() - successIds.size());
        params.put("coincidentlabel", successIds.size());
        params.put("filename", String.format(ResManager.loadKDString("%1$s申请%2$s确认数据_%3$s", "DispatchBillListCommon_7",
                "hr-ham-formplugin"), billTypeName, keyWord, date));
        params.put("headDataList", ExcelUtils.initDisBillConfirmExcelHead(keyWord, billFormId));
        params.put("exportDataList", ExcelUtils.initDisBillConfirmExportData(contexts, billFormId));
        params.put("ids", successIds.toArray());
        params.put("secondconfirm_exporttitle", String.format(ResManager.loadKDString("批量%1$s%2$s申请处理结果_%3$s",
                "DispatchBillListCommon_8", "hr-ham-formplugin"), keyWord, billTypeName, date));
        params.put("caption", ResManager.loadKDString("提交确认", "DispatchBillListCommon_4", "hr-ham-formplugin"));
        DispatchPageUtil.showFormViewOfModal(view, "ham_commitconfirm", params);
    }
}
