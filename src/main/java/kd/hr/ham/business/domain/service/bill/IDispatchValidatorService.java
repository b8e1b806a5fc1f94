/*
 * Declares the list-level unsubmit, delete and terminate checks for dispatch bills, each returning
 * validation contexts for the given bills. getInstance goes through ServiceFactory, which looks up
 * impl.DispatchValidatorServiceImpl by name.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 外派申请单列表操作校验，每张单据一个校验结果
 */
public interface IDispatchValidatorService {

    static IDispatchValidatorService getInstance() {
        return ServiceFactory.getService(IDispatchValidatorService.class);
    }

    List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> bills, String billFormId);

    List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> bills, String billFormId);

    List<DyObjValidateContext> terminateValidate(List<DynamicObject> bills, String billFormId);
}
