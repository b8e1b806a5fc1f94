/*
 * Mutable holder of a dispatch bill page's state: out/in order, operation status, the in, out and
 * overall status enums, an audit code, the form id and a submitted flag. auditStatus and submit
 * have setters but no getters, so they are read only through toString.
 */
package kd.hr.ham.common.dispatch.bean;

import kd.bos.bill.BillOperationStatus;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;

/**
 * 外派单据页面状态
 */
public class DispatchStatusBean {

    /**
     * 派出派入顺序
     */
    private String outInOrder;

    /**
     * 单据界面状态
     */
    private BillOperationStatus billStatus;

    /**
     * Enum status fields stay null until set.
     */
    private DispatchInStatusEnum inStatus;

    private DispatchOutStatusEnum outStatus;

    private DispatchStatusEnum dispatchStatus;

    /**
     * Unlike the three enum fields, the audit status is a raw code string.
     */
    private String auditStatus;

    /**
     * 表单标识
     */
    private String billName;

    /**
     * 是否提交过
     */
    private boolean submit;

    public String getOutInOrder() {
        return outInOrder;
    }

    public void setOutInOrder(String outInOrder) {
        this.outInOrder = outInOrder;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public DispatchInStatusEnum getInStatus() {
        return inStatus;
    }

    public void setInStatus(DispatchInStatusEnum inStatus) {
        this.inStatus = inStatus;
    }

    public DispatchOutStatusEnum getOutStatus() {
        return outStatus;
    }

    public void setOutStatus(DispatchOutStatusEnum outStatus) {
        this.outStatus = outStatus;
    }

    public DispatchStatusEnum getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(DispatchStatusEnum dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    public void setAuditStatus(String auditStatus) {
        this.auditStatus = auditStatus;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    @Override
    public String toString() {
        // Prints all eight fields; unset ones show as null, enums print through their toString.
        return "DispatchStatusBean{billName=" + billName + ", billStatus=" + billStatus + ", outInOrder=" + outInOrder
                + ", outStatus=" + outStatus + ", inStatus=" + inStatus + ", dispatchStatus=" + dispatchStatus
                + ", auditStatus=" + auditStatus + ", submit=" + submit + "}";
    }
}
