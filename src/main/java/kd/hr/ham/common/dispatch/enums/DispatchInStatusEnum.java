/*
 * Lists the dispatch-in approval states A to G and offers two lookups. getEnumByCode returns the
 * constant or null, and getName(String) builds on it, turning null into an empty string so callers
 * can display the result directly. G marks termination of the whole dispatch and has the same
 * letter as SUSPEND_DISPATCHALL in the dispatch-out enum.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 派入状态（instatus）
 */
public enum DispatchInStatusEnum {

    WAITSUBMIT_DISPATCHIN("A", "待提交", "DispatchInStatusEnum_0"),

    WAITRESUBMIT_DISPATCHIN("B", "待重新提交", "DispatchInStatusEnum_1"),

    SUBMIT_DISPATCHIN("C", "已提交", "DispatchInStatusEnum_2"),

    APPROVING_DISPATCHIN("D", "审批中", "DispatchInStatusEnum_3"),

    APPROVED_DISPATCHIN("E", "审批通过", "DispatchInStatusEnum_4"),

    SUSPEND_DISPATCHIN("F", "派入终止", "DispatchInStatusEnum_5"),

    SUSPEND_DISPATCHALL("G", "外派终止", "DispatchInStatusEnum_6");

    private final String code;

    private final String name;

    private final String resKey;

    DispatchInStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The label is looked up on each call rather than fixed when the constant is built.
        return ResManager.loadKDString(name, resKey, "hr-ham-business");
    }

    /**
     * 按编码取枚举，没有对应编码（如空的派入状态）时返回null
     */
    public static DispatchInStatusEnum getEnumByCode(String code) {
        for (DispatchInStatusEnum value : values()) {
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
        DispatchInStatusEnum value = getEnumByCode(code);
        return value == null ? "" : value.getName();
    }
}
