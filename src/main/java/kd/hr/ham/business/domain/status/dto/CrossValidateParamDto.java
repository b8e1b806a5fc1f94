package kd.hr.ham.business.domain.status.dto;

/**
 * 跨事务校验参数：人员、任职档案、单据及校验类型
 */
public class CrossValidateParamDto {

    private Long personId;

    private Long ermanFileId;

    private Long billId;

    private String billEntity;

    private String type;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getErmanFileId() {
        return ermanFileId;
    }

    public void setErmanFileId(Long ermanFileId) {
        this.ermanFileId = ermanFileId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
