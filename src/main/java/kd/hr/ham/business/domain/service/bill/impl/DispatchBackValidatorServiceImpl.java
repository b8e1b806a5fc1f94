/*
 * Adapts the shared batch status checks to return bills. It reads the approval state from
 * backstatus, names codes through DispatchBackStatusEnum and uses the localized return-status
 * caption in messages.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.service.bill.IDispatchBackValidatorService;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;

public class DispatchBackValidatorServiceImpl extends AbstractBillStatusValidatorService
    implements IDispatchBackValidatorService {

    @Override
    protected String statusField() {
        return "backstatus";
    }

    @Override
    protected String statusName(String code) {
        return DispatchBackStatusEnum.getName(code);
    }

    @Override
    protected String statusLabel() {
        return ResManager.loadKDString("派返状态", "DispatchBackValidatorServiceImpl_0", "hr-ham-business");
    }
}
