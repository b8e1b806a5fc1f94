/*
 * Applies a termination to a dispatch bill in memory. Only the four codes in the table change
 * anything: the code's out/in status pair goes onto the bill, and the overall and audit statuses
 * are set to fixed values. The changes are not saved here.
 */
package kd.hr.ham.business.domain.status.handler;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;

/**
 * 外派单据状态处理：终止时按外派顺序与终止的单据（派出/派入）调整状态
 */
public class DispatchBillStatusHandler {

    /**
     * 终止的审批状态：已终止
     */
    private static final String AUDIT_STATUS_TERMINATED = "G";

    /**
     * 终止类型 -> {派出状态, 派入状态}。终止的一方为“外派终止”；终止先行的一方时整个外派终止，
     * 终止后行的一方时，先行的一方只记为本方的终止（派出终止/派入终止）
     */
    private static final Map<String, String[]> TERMINATE_STATUS = ImmutableMap.of(
            "out_fir_out_stop", new String[] {DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode(),
                    DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode()},
            "out_fir_in_stop", new String[] {DispatchOutStatusEnum.SUSPEND_DISPATCHOUT.getCode(),
                    DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode()},
            "in_fir_out_stop", new String[] {DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode(),
                    DispatchInStatusEnum.SUSPEND_DISPATCHIN.getCode()},
            "in_fir_in_stop", new String[] {DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode(),
                    DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode()});

    /**
     * 按终止类型设置单据状态；不是终止类型时单据不变
     * @param operateCode 终止类型
     * @param bill 外派单据
     */
    public void handle(String operateCode, DynamicObject bill) {
        // Operation codes outside the four table keys find no entry.
        String[] outInStatus = TERMINATE_STATUS.get(operateCode);
        if (outInStatus == null) {
            // Returns before any set, so an unknown code leaves every status unchanged.
            return;
        }
        // Index 0 is the out status and index 1 the in status, e.g. "out_fir_in_stop" sets
        // SUSPEND_DISPATCHOUT out and SUSPEND_DISPATCHALL in.
        bill.set("outstatus", outInStatus[0]);
        bill.set("instatus", outInStatus[1]);
        // The overall dispatch status becomes SUSPEND_DISPATCH for every termination code,
        // whichever side was stopped.
        bill.set("dispatchstatus", DispatchStatusEnum.SUSPEND_DISPATCH.getCode());
        bill.set("auditstatus", AUDIT_STATUS_TERMINATED);
    }
}
