/*
 * Holds the seven approval states A to G of a dispatch back bill's backstatus field and turns a
 * code into its localized label. The back bill test seeds bills with these letters, and its
 * ongoing-bill check stops blocking once a bill's backstatus becomes G.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 派返审批状态（backstatus）
 */
public enum DispatchBackStatusEnum {

    WAIT_SUBMIT("A", "待提交", "DispatchBackStatusEnum_0"),
    WAIT_RESUBMIT("B", "待重新提交", "DispatchBackStatusEnum_1"),
    ALR_SUBMIT("C", "已提交", "DispatchBackStatusEnum_2"),
    APPROVING("D", "审批中", "DispatchBackStatusEnum_3"),
    PASS("E", "审批通过", "DispatchBackStatusEnum_4"),
    NOT_PASS("F", "审批不通过", "DispatchBackStatusEnum_5"),
    DISCARD("G", "已终止", "DispatchBackStatusEnum_6");

    private final String code;

    private final String name;

    private final String resKey;

    DispatchBackStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取状态名称，未知编码返回空串
     */
    public static String getName(String code) {
        for (DispatchBackStatusEnum value : values()) {
            // Linear scan over values(). The codes are distinct, so at most one constant matches,
            // and a null code matches none.
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.resKey, "hr-ham-business");
            }
        }
        return "";
    }
}
