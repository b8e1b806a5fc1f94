/*
 * Maps the seven approval states A to G of a dispatch change bill's changestatus to localized
 * labels, using the same letter layout as the back bill's backstatus. In the back bill test, a
 * change bill at changestatus A counts as in progress and only raises a tip when a back bill is
 * started on the same record.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 外派变更审批状态（changestatus）
 */
public enum RecordChangeStatusEnum {

    WAIT_SUBMIT("A", "待提交", "RecordChangeStatusEnum_0"),
    WAIT_RESUBMIT("B", "待重新提交", "RecordChangeStatusEnum_1"),
    ALR_SUBMIT("C", "已提交", "RecordChangeStatusEnum_2"),
    APPROVING("D", "审批中", "RecordChangeStatusEnum_3"),
    PASS("E", "审批通过", "RecordChangeStatusEnum_4"),
    NOT_PASS("F", "审批不通过", "RecordChangeStatusEnum_5"),
    DISCARD("G", "已终止", "RecordChangeStatusEnum_6");

    private final String code;

    private final String name;

    private final String resKey;

    RecordChangeStatusEnum(String code, String name, String resKey) {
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
        for (RecordChangeStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.resKey, "hr-ham-business");
            }
        }
        return "";
    }
}
