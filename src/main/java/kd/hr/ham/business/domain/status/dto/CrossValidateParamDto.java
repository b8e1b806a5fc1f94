/*
 * Mutable holder of the person id to validate; the boxed Long stays null until set.
 */
package kd.hr.ham.business.domain.status.dto;

/**
 * 跨事务校验参数：被校验的人员
 */
public class CrossValidateParamDto {

    private Long personId;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
