/*
 * Builds the card-field map of an employment file and derives bill and page parameters from it.
 * getCardFields loads the file from hrpi_ermanfile and flattens its references into keys named
 * field_id. It then adds the person's name, number and head image from hrpi_person, and fills the
 * superior and charger lists through IDispatchBillService. buildInitParams,
 * buildPersonChangeParams and the map overload of getCrossValidateParamByCardFields read those
 * keys back, so a renamed key must be changed in all of them. buildCrossValidateParams checks
 * hpfs_chgrecord for the person's other changes and turns each record into a leveled message.
 */
package kd.hr.ham.business.domain.service.common.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.business.domain.service.common.IPersonAboutService;
import kd.hr.ham.business.domain.status.dto.CrossValidateMsg;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;
import kd.hr.ham.common.dispatch.utils.HamNPEExpUtil;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 人员及任职档案服务：读取人员信息模块的任职档案、人员、岗位数据
 */
public class PersonAboutServiceImpl implements IPersonAboutService {

    private static final Log log = LogFactory.getLog(PersonAboutServiceImpl.class);

    /**
     * Field list shared by the three file queries. It must include every field getCardFields reads
     * from the file, including adminorg, pospattern and position, which invokeGetSuperiorByRule is
     * given by name.
     */
    private static final String FILE_FIELDS = "id,number,name,person,employee,depemp,isprimary,filetype,org,company,adminorg,"
            + "affiliateadminorg,managingscope,empgroup,laborrelstatus,position,stdposition,job,pospattern,country,baselocation";

    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hrpi_ermanfile");

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper CHG_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * 任职档案的基础资料字段 -> 卡片字段键
     */
    private static final String[] FILE_REF_FIELDS = {"person", "employee", "depemp", "org", "company", "adminorg",
            "affiliateadminorg", "managingscope", "empgroup", "laborrelstatus", "position", "stdposition", "job", "country"};

    @Override
    public Map<String, Object> getCardFields(DynamicObject bill) {
        DynamicObject ermanFile = bill.getDynamicObject("ermanfile");
        // A bill with no employment file gets an empty map, so every key read from it later yields
        // null.
        if (ermanFile == null) {
            return new HashMap<>(0);
        }
        return getCardFields(ermanFile.getLong("id"));
    }

    @Override
    public Map<String, Object> getCardFields(long ermanFileId) {
        DynamicObject file = FILE_HELPER.queryOne(FILE_FIELDS, ermanFileId);
        // Every read below assumes the file was found.
        HamNPEExpUtil.throwExp(file, ResManager.loadKDString("任职档案不存在。", "PersonAboutServiceImpl_0", "hr-ham-business"));
        Map<String, Object> cardFields = new HashMap<>(32);
        cardFields.put("ermanfile_id", file.getLong("id"));
        cardFields.put("number", file.getString("number"));
        cardFields.put("name", file.getString("name"));
        for (String field : FILE_REF_FIELDS) {
            cardFields.put(field + "_id", refId(file, field));
        }
        // These two are kept as plain strings under their own names, without the _id suffix.
        cardFields.put("pospattern", file.getString("pospattern"));
        cardFields.put("baselocation", file.getString("baselocation"));

        // The cast holds because refId returns Long. A file without a person skips the person
        // query and leaves the name, number and head image as empty strings.
        Long personId = (Long) cardFields.get("person_id");
        DynamicObject person = personId == null ? null : PERSON_HELPER.queryOne("id,number,name,headsculpture", personId);
        cardFields.put("person_name", person == null ? "" : person.getString("name"));
        cardFields.put("person_number", person == null ? "" : person.getString("number"));
        cardFields.put("headsculpture", person == null ? "" : person.getString("headsculpture"));

        // 直接上级按任职档案的任职方式取：岗位模式时为上级岗位的任职人员，否则为所在部门的负责人
        IDispatchBillService billService = IDispatchBillService.getInstance();
        // The loaded file and three field names are passed so that the rule reads those fields
        // from the file itself.
        List<Long> superiors = billService.invokeGetSuperiorByRule(file, "adminorg", "pospattern", "position");
        Long adminOrgId = (Long) cardFields.get("adminorg_id");
        // With no admin org the charger list is empty and the charger lookup is never called.
        List<Long> chargers = adminOrgId == null ? new ArrayList<>()
                : billService.invokeGetMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        // Both id lists become id-and-name maps, each with one name query, or none when the list
        // is empty.
        cardFields.put("superiorinfo", toPersonInfos(superiors));
        cardFields.put("chargeinfo", toPersonInfos(chargers));
        log.info("PersonAboutServiceImpl.getCardFields ermanFileId: {}, personId: {}", ermanFileId, personId);
        return cardFields;
    }

    @Override
    public DynamicObject[] getErManFileByDeptEmpId(List<Long> depEmpIds) {
        // Returns every file of the listed depemp ids, ordered by ascending id, with the same
        // fields getCardFields loads.
        return FILE_HELPER.query(FILE_FIELDS, new QFilter[] {new QFilter("depemp", "in", depEmpIds)}, "id asc");
    }

    @Override
    public DynamicObject getPrimaryErManFile(long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and(new QFilter("isprimary", "=", Boolean.TRUE));
        DynamicObject[] files = FILE_HELPER.query(FILE_FIELDS, new QFilter[] {filter});
        // If more than one primary file matches, the first row is returned; no sort order is
        // given, so which one comes first is not fixed.
        return files.length == 0 ? null : files[0];
    }

    @Override
    public Map<String, Object> buildInitParams(Map<String, Object> cardFields) {
        // Maps card keys to the bill's out-side fields in insertion order. adminorg_id feeds
        // deptout, affiliateadminorg_id feeds adminorgout and managingscope_id feeds cmpempout. A
        // key missing from the map, as with the empty map for a bill without a file, becomes a
        // null value.
        Map<String, Object> params = new LinkedHashMap<>(32);
        params.put("person", cardFields.get("person_id"));
        params.put("laborrelstatus", cardFields.get("laborrelstatus_id"));
        params.put("orgout", cardFields.get("org_id"));
        params.put("companyout", cardFields.get("company_id"));
        params.put("deptout", cardFields.get("adminorg_id"));
        params.put("adminorgout", cardFields.get("affiliateadminorg_id"));
        params.put("empgroupout", cardFields.get("empgroup_id"));
        params.put("cmpempout", cardFields.get("managingscope_id"));
        params.put("countryout", cardFields.get("country_id"));
        params.put("pospatternout", cardFields.get("pospattern"));
        params.put("positionout", cardFields.get("position_id"));
        params.put("standardposout", cardFields.get("stdposition_id"));
        params.put("jobout", cardFields.get("job_id"));
        params.put("dispatchasuperior", cardFields.get("superiorinfo"));
        params.put("dispatchaincharge", cardFields.get("chargeinfo"));
        return params;
    }

    @Override
    public Map<String, Map<String, Object>> buildPersonChangeParams(Map<String, Object> cardFields) {
        // The name and number come from the person_ keys, which hold empty strings when the file
        // had no person.
        Map<String, Object> cardParams = new LinkedHashMap<>(8);
        cardParams.put("person", cardFields.get("person_id"));
        cardParams.put("ermanfile", cardFields.get("ermanfile_id"));
        cardParams.put("name", cardFields.get("person_name"));
        cardParams.put("number", cardFields.get("person_number"));
        cardParams.put("headsculpture", cardFields.get("headsculpture"));
        Map<String, Map<String, Object>> params = new HashMap<>(4);
        params.put("personCardParams", cardParams);
        return params;
    }

    @Override
    public CrossValidateParamDto getCrossValidateParamByCardFields(Map<String, Object> cardFields) {
        CrossValidateParamDto paramDto = new CrossValidateParamDto();
        // person_id must be a Long or null; a map built elsewhere with another number type would
        // fail this cast with ClassCastException.
        paramDto.setPersonId((Long) cardFields.get("person_id"));
        return paramDto;
    }

    @Override
    public CrossValidateParamDto getCrossValidateParamByCardFields(DynamicObject bill, String type) {
        // The person is re-read from the stored file rather than taken from the bill. With no file
        // on the bill the person id is not set, and a file id that no longer exists gives null.
        CrossValidateParamDto paramDto = new CrossValidateParamDto();
        DynamicObject ermanFile = bill.getDynamicObject("ermanfile");
        if (ermanFile != null) {
            DynamicObject file = FILE_HELPER.queryOne("id,person", ermanFile.getLong("id"));
            paramDto.setPersonId(file == null ? null : refId(file, "person"));
        }
        return paramDto;
    }

    @Override
    public CrossValidateResDto buildCrossValidateParams(CrossValidateParamDto paramDto) {
        CrossValidateResDto resDto = new CrossValidateResDto();
        Long personId = paramDto.getPersonId();
        // A missing person id returns an empty result without any query.
        if (personId == null) {
            return resDto;
        }
        DynamicObject[] records = CHG_RECORD_HELPER.query("id,person,billno,level",
                new QFilter[] {new QFilter("person", "=", personId)});
        if (records.length == 0) {
            return resDto;
        }
        // The person is loaded only when records exist, and a missing person gives an empty name.
        DynamicObject person = PERSON_HELPER.queryOne("id,name", personId);
        String personName = person == null ? "" : person.getString("name");
        // Example: records at levels error, tip and any other level give an error message, a tip
        // message and an ignore entry holding only the bill number, in query order.
        // DispabackPersonChangeServiceImpl adds nothing for that third kind.
        for (DynamicObject record : records) {
            String level = record.getString("level");
            if (HRStringUtils.equals("error", level)) {
                String msg = ResManager.loadKDString("所选人员“{0}”存在进行中的人事变动（{1}），不可发起外派。",
                        "PersonAboutServiceImpl_1", "hr-ham-business");
                resDto.getMsgs().add(new CrossValidateMsg("error", MessageFormat.format(msg, personName, record.getString("billno"))));
            } else if (HRStringUtils.equals("tip", level)) {
                String msg = ResManager.loadKDString("所选人员“{0}”存在进行中的人事变动（{1}），请确认是否继续外派。",
                        "PersonAboutServiceImpl_2", "hr-ham-business");
                resDto.getMsgs().add(new CrossValidateMsg("tip", MessageFormat.format(msg, personName, record.getString("billno"))));
            } else {
                resDto.getMsgs().add(new CrossValidateMsg("ignore", record.getString("billno")));
            }
        }
        return resDto;
    }

    /**
     * 人员id转为卡片中的人员列表（id、name），顺序与id一致
     */
    private List<Map<String, Object>> toPersonInfos(List<Long> personIds) {
        // All names come from one query over all ids. An id with no person row keeps a null name,
        // and a repeated id gives a repeated entry because the loop walks the input list.
        List<Map<String, Object>> infos = new ArrayList<>(personIds.size());
        if (personIds.isEmpty()) {
            return infos;
        }
        Map<Long, String> names = new HashMap<>(personIds.size());
        for (DynamicObject person : PERSON_HELPER.query("id,name", new QFilter[] {new QFilter("id", "in", personIds)})) {
            names.put(person.getLong("id"), person.getString("name"));
        }
        for (Long personId : personIds) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", personId);
            info.put("name", names.get(personId));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Returns null for an empty reference, which is why the id keys in the card map can hold null.
     */
    private static Long refId(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? null : ref.getLong("id");
    }
}
