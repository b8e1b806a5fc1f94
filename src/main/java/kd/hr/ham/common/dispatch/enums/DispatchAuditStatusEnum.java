/*
 * Maps the one-letter bill status codes A, B and C to display names, localized through ResManager
 * in the hr-ham-business project under each constant's resKey. Only getName(String) resolves a
 * code, and getCode exposes the stored letter.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态（billstatus）
 */
public enum DispatchAuditStatusEnum {

    TEMP_SAVE("A", "暂存", "DispatchAuditStatusEnum_0"),

    SUBMITTED("B", "已提交", "DispatchAuditStatusEnum_1"),

    AUDITED("C", "已审核", "DispatchAuditStatusEnum_2");

    private final String code;

    private final String name;

    private final String resKey;

    DispatchAuditStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取名称，没有对应编码时返回空串
     */
    public static String getName(String code) {
        for (DispatchAuditStatusEnum value : values()) {
            // value.code is never null, so a null or unmatched code matches no constant and the
            // method returns the empty string.
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.resKey, "hr-ham-business");
            }
        }
        return "";
    }
}
