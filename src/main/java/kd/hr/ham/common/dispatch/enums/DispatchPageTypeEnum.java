/*
 * Identifies which dispatch form a page belongs to from its form id. DispatchBillListCommon uses
 * it to turn the list's billFormId into the page type passed to submit validation, and any other
 * form id maps to null.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 外派单据页面类型，编码为表单标识
 */
public enum DispatchPageTypeEnum {

    DISPATCH_OUT("ham_dispatchout"),

    DISPATCH_IN("ham_dispatchin");

    private final String code;

    DispatchPageTypeEnum(String code) {
        this.code = code;
    }

    /**
     * 按表单标识取页面类型，其他表单返回null
     */
    public static DispatchPageTypeEnum getEnumByCode(String code) {
        for (DispatchPageTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
