/*
 * Checks lists of dispatch bills before unsubmit, delete and terminate. Each method returns one
 * DyObjValidateContext per bill, in input order, and each context holds zero or more localized
 * error messages. Each check combines the bill status (billstatus), the dispatch status
 * (dispatchstatus) where relevant, and a side status. The private helpers pick that side status
 * from instatus or outstatus according to the form id, and the status sets are built once at class
 * load and shared read-only by all calls. A bill that passes still gets a context, with no
 * message, so callers must read the messages in every context.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidatorContext;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 外派申请单撤销、删除、终止校验。派入表单按派入状态校验，其余按派出状态
 */
public class DispatchValidatorServiceImpl implements IDispatchValidatorService {

    /**
     * 审批中、审批通过、终止的派出/派入状态不能撤销（两侧编码相同）
     */
    private static final Set<String> NOT_UNSUBMIT_STATUS = ImmutableSet.of(DispatchOutStatusEnum.APPROVING_DISPATCHOUT.getCode(),
            DispatchOutStatusEnum.APPROVED_DISPATCHOUT.getCode(), DispatchOutStatusEnum.SUSPEND_DISPATCHOUT.getCode(),
            DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode());

    /**
     * 可删除的派出/派入状态：待提交、待重新提交
     */
    private static final Set<String> DELETE_STATUS = ImmutableSet.of(DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT.getCode(),
            DispatchOutStatusEnum.WAITRESUBMIT_DISPATCHOUT.getCode());

    /**
     * 已终止的派出/派入状态
     */
    private static final Set<String> TERMINATED_STATUS = ImmutableSet.of(DispatchOutStatusEnum.SUSPEND_DISPATCHOUT.getCode(),
            DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode());

    /**
     * 可终止的外派状态：待外派、待生效
     */
    private static final Set<String> TERMINATE_DISPATCH_STATUS = ImmutableSet.of(DispatchStatusEnum.WAIT_DISPATCH.getCode(),
            DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode());

    /**
     * A bill may be unsubmitted only in the submitted audit status, and then only if its side
     * status is outside NOT_UNSUBMIT_STATUS. The second check runs only when the first passes, so
     * each bill gets at most one message. Example: a submitted dispatch-out bill whose outstatus
     * is the approving code gets the out-side tip, filled with its bill number, that status's name
     * and the unsubmit verb.
     */
    @Override
    public List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            ValidatorContext validatorContext = context.getValidatorContext();
            String billNo = bill.getString("billno");
            if (!HRStringUtils.equals(DispatchAuditStatusEnum.SUBMITTED.getCode(), bill.getString("billstatus"))) {
                validatorContext.addValidateResult(MessageFormat.format(ResManager.loadKDString("单据（{0}）不是已提交状态，不能撤销。",
                        "DispatchValidatorServiceImpl_0", "hr-ham-business"), billNo));
            } else if (NOT_UNSUBMIT_STATUS.contains(getSideStatus(bill, billFormId))) {
                // Fills {0} with the bill number, {1} with the display name of the side status and
                // {2} with the localized operation verb. The side status is read a second time to
                // get the name.
                validatorContext.addValidateResult(MessageFormat.format(getSideStatusTip(billFormId), billNo,
                        getSideStatusName(getSideStatus(bill, billFormId), billFormId), ResManager.loadKDString("撤销", "DispatchValidatorServiceImpl_1", "hr-ham-business")));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * Deletion needs a temp-saved bill whose side status is waiting to submit or waiting to
     * resubmit. The set check is negated, so a null side status or any other code also blocks
     * deletion, and the side-status tip is added with the delete verb.
     */
    @Override
    public List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            ValidatorContext validatorContext = context.getValidatorContext();
            String billNo = bill.getString("billno");
            if (!HRStringUtils.equals(DispatchAuditStatusEnum.TEMP_SAVE.getCode(), bill.getString("billstatus"))) {
                validatorContext.addValidateResult(MessageFormat.format(ResManager.loadKDString("单据（{0}）不是暂存状态，不能删除。",
                        "DispatchValidatorServiceImpl_2", "hr-ham-business"), billNo));
            } else if (!DELETE_STATUS.contains(getSideStatus(bill, billFormId))) {
                validatorContext.addValidateResult(MessageFormat.format(getSideStatusTip(billFormId), billNo,
                        getSideStatusName(getSideStatus(bill, billFormId), billFormId), ResManager.loadKDString("删除", "DispatchValidatorServiceImpl_3", "hr-ham-business")));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * The checks run in a fixed order and stop at the first match. First, already terminated: the
     * side status is terminated or the dispatch status is suspended. Second, a dispatch status
     * other than waiting to dispatch or waiting to take effect. Third, a temp-saved bill. So a
     * temp-saved bill waiting to dispatch is told to delete instead, while a temp-saved bill with
     * another live dispatch status gets the dispatch-status message.
     */
    @Override
    public List<DyObjValidateContext> terminateValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            ValidatorContext validatorContext = context.getValidatorContext();
            String billNo = bill.getString("billno");
            String dispatchStatus = bill.getString("dispatchstatus");
            if (TERMINATED_STATUS.contains(getSideStatus(bill, billFormId))
                    || HRStringUtils.equals(DispatchStatusEnum.SUSPEND_DISPATCH.getCode(), dispatchStatus)) {
                validatorContext.addValidateResult(MessageFormat.format(ResManager.loadKDString("单据（{0}）已终止，不能重复终止。",
                        "DispatchValidatorServiceImpl_4", "hr-ham-business"), billNo));
            } else if (!TERMINATE_DISPATCH_STATUS.contains(dispatchStatus)) {
                // The null check covers a code with no matching enum, in which case the message
                // shows an empty status name.
                DispatchStatusEnum statusEnum = DispatchStatusEnum.getEnumByCode(dispatchStatus);
                validatorContext.addValidateResult(MessageFormat.format(ResManager.loadKDString("单据（{0}）的外派状态为“{1}”，不能终止。",
                        "DispatchValidatorServiceImpl_5", "hr-ham-business"), billNo, statusEnum == null ? "" : statusEnum.getName()));
            } else if (HRStringUtils.equals(DispatchAuditStatusEnum.TEMP_SAVE.getCode(), bill.getString("billstatus"))) {
                validatorContext.addValidateResult(MessageFormat.format(ResManager.loadKDString("单据（{0}）为暂存状态，不能终止，请直接删除。",
                        "DispatchValidatorServiceImpl_6", "hr-ham-business"), billNo));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * Only the form id ham_dispatchin counts as the in-side form; any other form id selects the
     * out side.
     */
    private static boolean isInForm(String billFormId) {
        return HRStringUtils.equals("ham_dispatchin", billFormId);
    }

    private static String getSideStatus(DynamicObject bill, String billFormId) {
        return bill.getString(isInForm(billFormId) ? "instatus" : "outstatus");
    }

    /**
     * The name comes from the enum of the same side that getSideStatus read, so both calls must
     * get the same form id.
     */
    private static String getSideStatusName(String status, String billFormId) {
        return isInForm(billFormId) ? DispatchInStatusEnum.getName(status) : DispatchOutStatusEnum.getName(status);
    }

    /**
     * Both patterns take the same three placeholders and differ only in naming the in or out side,
     * so callers format them the same way.
     */
    private static String getSideStatusTip(String billFormId) {
        if (isInForm(billFormId)) {
            return ResManager.loadKDString("单据（{0}）的派入状态为“{1}”，不能{2}。", "DispatchValidatorServiceImpl_7", "hr-ham-business");
        }
        return ResManager.loadKDString("单据（{0}）的派出状态为“{1}”，不能{2}。", "DispatchValidatorServiceImpl_8", "hr-ham-business");
    }
}
