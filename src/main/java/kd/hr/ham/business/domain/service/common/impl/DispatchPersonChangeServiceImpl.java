/*
 * Records one person change notice per bill in hpfs_personchgnotice. Each notice copies the bill
 * id, number, employment file and the file's person, plus the operation type code and the send-now
 * flag.
 */
package kd.hr.ham.business.domain.service.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.service.common.IDispatchPersonChangeService;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 外派单据的人员异动通知：通知记在人员异动通知实体中
 */
public class DispatchPersonChangeServiceImpl implements IDispatchPersonChangeService {

    private static final Log LOG = LogFactory.getLog(DispatchPersonChangeServiceImpl.class);

    private static final HRBaseServiceHelper NOTICE_HELPER = new HRBaseServiceHelper("hpfs_personchgnotice");

    @Override
    public void executePersonChangeNotice(DynamicObject[] bills, PersonChangeOperateTypeEnum operateType,
            boolean sendNow) {
        // Each notice is saved by its own saveOne call inside the loop, so notices are written one
        // at a time in array order; an empty array writes nothing.
        for (DynamicObject bill : bills) {
            DynamicObject notice = NOTICE_HELPER.generateEmptyDynamicObject();
            notice.set("billid", bill.getLong("id"));
            notice.set("billno", bill.getString("billno"));
            notice.set("ermanfile", bill.get("ermanfile"));
            notice.set("person", bill.get("ermanfile.person"));
            notice.set("operatetype", operateType.getCode());
            // sendNow is only stored on the notice; this method sends nothing itself.
            notice.set("sendnow", sendNow);
            NOTICE_HELPER.saveOne(notice);
            LOG.info("DispatchPersonChangeService notice billno: {}, operateType: {}", bill.getString("billno"),
                    operateType.getCode());
        }
    }
}
