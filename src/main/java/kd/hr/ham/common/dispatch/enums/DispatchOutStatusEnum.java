/*
 * Mirrors the dispatch-in status enum for the outstatus field, with the same letters A to G and
 * the same pair of lookups. Here F means only the outgoing side was terminated and G means the
 * whole dispatch was. getName(String) goes through getEnumByCode, so unknown, empty or null codes
 * all yield an empty label instead of null.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 派出状态（outstatus）
 */
public enum DispatchOutStatusEnum {

    WAITSUBMIT_DISPATCHOUT("A", "待提交", "DispatchOutStatusEnum_0"),

    WAITRESUBMIT_DISPATCHOUT("B", "待重新提交", "DispatchOutStatusEnum_1"),

    SUBMIT_DISPATCHOUT("C", "已提交", "DispatchOutStatusEnum_2"),

    APPROVING_DISPATCHOUT("D", "审批中", "DispatchOutStatusEnum_3"),

    APPROVED_DISPATCHOUT("E", "审批通过", "DispatchOutStatusEnum_4"),

    SUSPEND_DISPATCHOUT("F", "派出终止", "DispatchOutStatusEnum_5"),

    SUSPEND_DISPATCHALL("G", "外派终止", "DispatchOutStatusEnum_6");

    private final String code;

    private final String name;

    private final String resKey;

    DispatchOutStatusEnum(String code, String name, String resKey) {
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
     * 按编码取枚举，没有对应编码（如空的派出状态）时返回null
     */
    public static DispatchOutStatusEnum getEnumByCode(String code) {
        for (DispatchOutStatusEnum value : values()) {
            // A null code reaches equals as its argument, not its receiver, so no
            // NullPointerException arises and the method returns null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按编码取名称，没有对应编码时返回空串
     */
    public static String getName(String code) {
        DispatchOutStatusEnum value = getEnumByCode(code);
        return value == null ? "" : value.getName();
    }
}
