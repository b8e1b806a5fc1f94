/*
 * Declares the list-level submit, unsubmit and delete checks for change bills, each returning one
 * validation context per bill. getInstance goes through ServiceFactory, which resolves it to
 * impl.DisChangeRecordValidatorServiceImpl.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 外派变更单列表批量操作校验，每张单据一个校验上下文
 */
public interface IDisChangeRecordValidatorService {

    static IDisChangeRecordValidatorService getInstance() {
        return ServiceFactory.getService(IDisChangeRecordValidatorService.class);
    }

    List<DyObjValidateContext> batchSubmitValidate(List<DynamicObject> bills, String billFormId);

    List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> bills, String billFormId);

    List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> bills, String billFormId);
}
