/*
 * Encodes the five states A to E of a bill's dispatchstatus, from waiting through pending effect
 * and effected to failure or termination. Unlike the audit and back status enums, it returns the
 * constant from getEnumByCode, so callers call getName() themselves and must handle null for
 * unknown codes.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 外派状态（dispatchstatus）
 */
public enum DispatchStatusEnum {

    WAIT_DISPATCH("A", "待外派", "DispatchStatusEnum_0"),

    WAITEFFECT_DISPATCH("B", "待生效", "DispatchStatusEnum_1"),

    EFFECTED_DISPATCH("C", "已生效", "DispatchStatusEnum_2"),

    FAILED_DISPATCH("D", "生效失败", "DispatchStatusEnum_3"),

    SUSPEND_DISPATCH("E", "已终止", "DispatchStatusEnum_4");

    private final String code;

    private final String name;

    private final String resKey;

    DispatchStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "hr-ham-business");
    }

    /**
     * 按编码取枚举，没有对应编码时返回null
     */
    public static DispatchStatusEnum getEnumByCode(String code) {
        for (DispatchStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
