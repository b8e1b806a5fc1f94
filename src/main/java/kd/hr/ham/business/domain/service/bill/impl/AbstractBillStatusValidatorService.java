/*
 * Runs the shared batch submit, unsubmit and delete checks for bills whose approval codes match.
 * Subclasses supply the state field, the display name of a code and the label used in messages.
 * Each method builds one DyObjValidateContext per bill, in input order, and records every failing
 * message instead of stopping at the first. statusMsg combines the three subclass hooks into the
 * common state message.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.domain.service.validator.ValidatorContext;

/**
 * 派返单、变更单的列表批量校验：两种单据的审批状态编码相同（A 待提交 ... G 已终止），只是状态字段不同
 */
abstract class AbstractBillStatusValidatorService {

    /**
     * billstatus code required for submit and delete; it is checked separately from the approval
     * state read through statusField.
     */
    private static final String BILL_SAVE = "A";

    /**
     * billstatus code required for unsubmit.
     */
    private static final String BILL_SUBMIT = "B";

    /** 可提交、可删除的审批状态：待提交、待重新提交 */
    private static final List<String> EDITABLE_STATUS = Arrays.asList("A", "B");

    /** 不可撤销的审批状态：审批中、审批通过、审批不通过、已终止 */
    private static final List<String> NO_UNSUBMIT_STATUS = Arrays.asList("D", "E", "F", "G");

    /** 审批状态字段 */
    protected abstract String statusField();

    /** 审批状态名称 */
    protected abstract String statusName(String code);

    /** 提示中的状态称谓，如“派返状态” */
    protected abstract String statusLabel();

    /**
     * A bill passes submit only if billstatus equals BILL_SAVE, its approval state is A or B, and
     * its dispatch record is not invalid. A failure on one check does not skip the others.
     */
    public List<DyObjValidateContext> batchSubmitValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            ValidatorContext result = context.getValidatorContext();
            String billNo = bill.getString("billno");
            if (!BILL_SAVE.equals(bill.getString("billstatus"))) {
                result.addValidateResult(MessageFormat.format(ResManager.loadKDString(
                    "单据（{0}）不是暂存状态，不能提交。", "DispatchBillStatusValidator_0", "hr-ham-business"), billNo));
            }
            String status = bill.getString(statusField());
            // This is an allow-list, so a null or unknown state also fails. For example, state D
            // fails and produces a message with statusName(D).
            if (!EDITABLE_STATUS.contains(status)) {
                result.addValidateResult(statusMsg(billNo, status, ResManager.loadKDString("提交",
                    "DispatchBillStatusValidator_1", "hr-ham-business")));
            }
            // 外派档案在单据保存后失效的，不能再提交
            if (DispatchRecordRepository.getInstance().isInvalidRecord(bill.getLong("dispatchrecord"))) {
                // The bill's dispatchrecord value is passed as the boid. Each bill costs one
                // query.
                result.addValidateResult(MessageFormat.format(ResManager.loadKDString(
                    "单据（{0}）的外派档案已失效，不能提交。", "DispatchBillStatusValidator_2", "hr-ham-business"), billNo));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * Unlike submit and delete, the state test here is a deny-list: any code other than D to G
     * passes, including C and null.
     */
    public List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            String billNo = bill.getString("billno");
            if (!BILL_SUBMIT.equals(bill.getString("billstatus"))) {
                context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                    "单据（{0}）不是已提交状态，不能撤销。", "DispatchBillStatusValidator_3", "hr-ham-business"), billNo));
            }
            String status = bill.getString(statusField());
            if (NO_UNSUBMIT_STATUS.contains(status)) {
                context.getValidatorContext().addValidateResult(statusMsg(billNo, status, ResManager.loadKDString(
                    "撤销", "DispatchBillStatusValidator_4", "hr-ham-business")));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * Same billstatus and state rules as submit, but without the dispatch-record check. A bill
     * whose record has become invalid can still be deleted.
     */
    public List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> bills, String billFormId) {
        List<DyObjValidateContext> contexts = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DyObjValidateContext context = new DyObjValidateContext(bill);
            String billNo = bill.getString("billno");
            if (!BILL_SAVE.equals(bill.getString("billstatus"))) {
                context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                    "单据（{0}）不是暂存状态，不能删除。", "DispatchBillStatusValidator_5", "hr-ham-business"), billNo));
            }
            String status = bill.getString(statusField());
            if (!EDITABLE_STATUS.contains(status)) {
                context.getValidatorContext().addValidateResult(statusMsg(billNo, status, ResManager.loadKDString(
                    "删除", "DispatchBillStatusValidator_6", "hr-ham-business")));
            }
            contexts.add(context);
        }
        return contexts;
    }

    /**
     * Example: bill X1 in state D gives {0}=X1, {1}=statusLabel(), {2}=statusName(D), {3}=the
     * localized operation word.
     */
    private String statusMsg(String billNo, String status, String operate) {
        return MessageFormat.format(ResManager.loadKDString("单据（{0}）的{1}为“{2}”，不能{3}。",
            "DispatchBillStatusValidator_7", "hr-ham-business"), billNo, statusLabel(), statusName(status), operate);
    }
}
