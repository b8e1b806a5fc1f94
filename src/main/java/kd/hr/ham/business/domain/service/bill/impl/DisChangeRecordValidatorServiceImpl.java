/*
 * Adapts the shared batch status checks to change bills. It reads the approval state from
 * changestatus, names codes through RecordChangeStatusEnum and uses the localized change-status
 * caption in messages.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.service.bill.IDisChangeRecordValidatorService;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;

public class DisChangeRecordValidatorServiceImpl extends AbstractBillStatusValidatorService
    implements IDisChangeRecordValidatorService {

    @Override
    protected String statusField() {
        return "changestatus";
    }

    @Override
    protected String statusName(String code) {
        return RecordChangeStatusEnum.getName(code);
    }

    @Override
    protected String statusLabel() {
        return ResManager.loadKDString("变更状态", "DisChangeRecordValidatorServiceImpl_0", "hr-ham-business");
    }
}
