/*
 * Holds the operation code for person change notifications; its single constant carries
 * "terminate", read through getCode().
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 人员异动通知的操作类型
 */
public enum PersonChangeOperateTypeEnum {

    /**
     * 终止
     */
    OPERATE_TYPE_PERSON_CHANGE_TERMINATIO("terminate");

    private final String code;

    PersonChangeOperateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
