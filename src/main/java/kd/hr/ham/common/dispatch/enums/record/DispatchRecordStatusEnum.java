/*
 * Codes for dispstatus on ham_dispatchrecord; the back bill test seeds records with "1", "0" and
 * "2" to cover each case.
 */
package kd.hr.ham.common.dispatch.enums.record;

/**
 * 外派记录状态（ham_dispatchrecord.dispstatus）
 */
public enum DispatchRecordStatusEnum {

    /** 有效 */
    VALID("1"),
    /** 已失效 */
    INVALID("0"),
    /** 待生效，termsource 为 "1" 时由终止产生 */
    TEMP("2");

    private final String code;

    DispatchRecordStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
