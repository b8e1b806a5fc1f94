/*
 * Runs the person overlap check for dispatch returns against hpfs_chgrecord. The parameter carries
 * only the person id taken from the dispatch employment file. The check loads every change record
 * of that person and turns each error-level or tip-level record into a localized message naming
 * the person and the record's bill number.
 */
package kd.hr.ham.business.domain.service.common.impl;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.common.IDispabackPersonChangeService;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DispabackPersonChangeServiceImpl implements IDispabackPersonChangeService {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper CHG_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    @Override
    public CrossValidateParamDto getCrossValidateParamByRecordObj(DynamicObject dispatchErmanFile) {
        CrossValidateParamDto paramDto = new CrossValidateParamDto();
        paramDto.setPersonId(dispatchErmanFile.getLong("person.id"));
        return paramDto;
    }

    @Override
    public CrossValidateResDto executePersonOverlapCheckByParam(CrossValidateParamDto paramDto) {
        CrossValidateResDto resDto = new CrossValidateResDto();
        DynamicObject[] records = CHG_RECORD_HELPER.query("id,person,billno,level",
            new QFilter[] {new QFilter("person", "=", paramDto.getPersonId())});
        // With no change records the result is empty and the person is never loaded.
        if (records.length == 0) {
            return resDto;
        }
        DynamicObject person = PERSON_HELPER.queryOne("id,name", paramDto.getPersonId());
        // A missing person row gives an empty name in the messages instead of failing.
        String personName = person == null ? "" : person.getString("name");
        // 只返回 error、tip 两类消息：派返选人时非 error 的消息都会作为提示展示
        for (DynamicObject record : records) {
            String level = record.getString("level");
            // Example: records at levels error, tip and info yield two messages, an error then a
            // tip, in query order, and the info record adds nothing.
            if (HRStringUtils.equals("error", level)) {
                String msg = ResManager.loadKDString("所选人员“{0}”存在进行中的人事变动（{1}），不可发起派返。",
                    "DispabackPersonChangeServiceImpl_0", "hr-ham-business");
                resDto.getMsgs().add(new CrossValidateMsg("error",
                    MessageFormat.format(msg, personName, record.getString("billno"))));
            } else if (HRStringUtils.equals("tip", level)) {
                String msg = ResManager.loadKDString("所选人员“{0}”存在进行中的人事变动（{1}），请确认是否继续派返。",
                    "DispabackPersonChangeServiceImpl_1", "hr-ham-business");
                resDto.getMsgs().add(new CrossValidateMsg("tip",
                    MessageFormat.format(msg, personName, record.getString("billno"))));
            }
        }
        return resDto;
    }
}
