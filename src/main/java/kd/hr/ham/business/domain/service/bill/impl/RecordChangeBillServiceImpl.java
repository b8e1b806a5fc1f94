/*
 * Reads and terminates dispatch record change bills through RecordChangeRepository.
 * queryProcessingByRecord maps a dispatch record to the change bill still in progress for it.
 * terminateValidate blocks termination of bills already discarded or passed, and terminate writes
 * the discarded status, the audit status and the reason, then saves the bill. terminate checks no
 * status itself, so the status rules apply only when terminateValidate runs first.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.RecordChangeRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.bill.IRecordChangeBillService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class RecordChangeBillServiceImpl implements IRecordChangeBillService {

    private static final Log LOG = LogFactory.getLog(RecordChangeBillServiceImpl.class);

    /**
     * 审批状态（auditstatus）：已终止
     */
    private static final String AUDIT_DISCARD = "G";

    /**
     * 处理中的变更状态
     */
    private static final String[] PROCESSING_STATUS = {RecordChangeStatusEnum.WAIT_SUBMIT.getCode(),
        RecordChangeStatusEnum.WAIT_RESUBMIT.getCode(), RecordChangeStatusEnum.ALR_SUBMIT.getCode(),
        RecordChangeStatusEnum.APPROVING.getCode()};

    @Override
    public DynamicObject queryOneDispatchChange(Long pk) {
        return RecordChangeRepository.getInstance().queryOne(pk);
    }

    /**
     * Returns null when no dispatch record has this id. The change bill is matched on the record's
     * boid rather than its id, and only in one of the four processing statuses, so a bill that has
     * passed or been discarded is not found.
     */
    @Override
    public DynamicObject queryProcessingByRecord(long recordId) {
        DynamicObject record = DispatchRecordRepository.getInstance().queryOne("id,boid", recordId);
        if (record == null) {
            return null;
        }
        // 变更单的 dispatchrecord 保存外派记录的 boid
        QFilter filter = new QFilter("dispatchrecord", "=", record.getLong("boid"))
            .and(new QFilter("changestatus", "in", PROCESSING_STATUS));
        return RecordChangeRepository.getInstance().queryOne("id,billno,changestatus", new QFilter[] {filter});
    }

    /**
     * Every status other than discarded and passed gets through, including the processing ones,
     * and the context holds at most one message.
     */
    @Override
    public DyObjValidateContext terminateValidate(DynamicObject bill) {
        DyObjValidateContext context = new DyObjValidateContext(bill);
        String changeStatus = bill.getString("changestatus");
        String billNo = bill.getString("billno");
        if (HRStringUtils.equals(RecordChangeStatusEnum.DISCARD.getCode(), changeStatus)) {
            context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                "单据（{0}）已终止，不能重复终止。", "RecordChangeBillServiceImpl_0", "hr-ham-business"), billNo));
        } else if (HRStringUtils.equals(RecordChangeStatusEnum.PASS.getCode(), changeStatus)) {
            context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                "单据（{0}）已审批通过，不能终止。", "RecordChangeBillServiceImpl_1", "hr-ham-business"), billNo));
        }
        return context;
    }

    /**
     * The three fields are set on the in-memory bill before the single updateOne, so if the save
     * fails the caller's object is already changed.
     */
    @Override
    public void terminate(DynamicObject bill, Object reason) {
        LOG.info("RecordChangeBillServiceImpl.terminate_billno:{}", bill.getString("billno"));
        bill.set("changestatus", RecordChangeStatusEnum.DISCARD.getCode());
        bill.set("auditstatus", AUDIT_DISCARD);
        bill.set("terminatersn", String.valueOf(reason));
        RecordChangeRepository.getInstance().updateOne(bill);
    }
}
