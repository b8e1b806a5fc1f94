/*
 * Pairs one bill with its own validation results so a batch can carry per-bill messages.
 */
package kd.hr.ham.business.domain.service.validator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据及其校验结果
 */
public class DyObjValidateContext {

    private final DynamicObject dynamicObject;

    /**
     * Each context creates its own ValidatorContext, so one bill's messages never mix with
     * another's; the field cannot be replaced, only appended to.
     */
    private final ValidatorContext validatorContext = new ValidatorContext();

    public DyObjValidateContext(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ValidatorContext getValidatorContext() {
        return validatorContext;
    }
}
