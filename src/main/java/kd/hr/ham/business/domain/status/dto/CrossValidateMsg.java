/*
 * Holds one immutable cross-validation message: a type string and its text.
 */
package kd.hr.ham.business.domain.status.dto;

/**
 * 跨事务校验消息，类型为 error、tip 或 ignore
 */
public class CrossValidateMsg {

    private final String msgType;

    private final String msgInfo;

    public CrossValidateMsg(String msgType, String msgInfo) {
        this.msgType = msgType;
        this.msgInfo = msgInfo;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getMsgInfo() {
        return msgInfo;
    }
}
