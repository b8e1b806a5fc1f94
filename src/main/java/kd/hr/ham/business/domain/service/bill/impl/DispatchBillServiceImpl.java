/*
 * Validates dispatch bills before save, submit or modify, and resolves the people linked to a
 * bill: its employee, superiors, department chargers and probation state. batchSubmitValidate runs
 * getValidateInfo once for all bills with every message kept. Then, per bill, it checks existence,
 * the page-side status, the chosen file and, on submit only, required fields, and trims the
 * messages to one unless allMsg is set. Person data comes from following the bill's employment
 * file to hrpi_ermanfile and then to hrpi_person. Results are LinkedHashMaps keyed by the bill
 * objects in input order.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外派申请单服务
 */
public class DispatchBillServiceImpl implements IDispatchBillService {

    private static final Log log = LogFactory.getLog(DispatchBillServiceImpl.class);

    /**
     * Only these properties are loaded for callers of queryDispatch and queryOneDispatch.
     */
    private static final String QUERY_FIELDS = "id,billno,billstatus,auditstatus,issubmit,disoutinorder,dispatchstatus,outstatus,"
            + "instatus,org,person,ermanfile";

    /**
     * Employment-file lookups for getPerson, getValidateInfo, validateDispatchLaborrel and
     * getParentPositionHolders all go through this one helper.
     */
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hrpi_ermanfile");

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorg");

    private static final HRBaseServiceHelper LABORREL_HELPER = new HRBaseServiceHelper("hbss_laborrelstatus");

    /**
     * getValidateInfo queries this helper for valid records on a person's dispatch files.
     */
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("ham_dispatchrecord");

    /**
     * 公司字段按同侧的部门取负责人
     */
    private static final Map<String, String> COMPANY_DEPT_FIELDS = ImmutableMap.of("plancompanyin", "plandepin", "companyin", "deptin");

    /**
     * 可提交的派出/派入状态：待提交、待重新提交
     */
    private static final Set<String> SUBMITTABLE_STATUS = ImmutableSet.of(DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT.getCode(),
            DispatchOutStatusEnum.WAITRESUBMIT_DISPATCHOUT.getCode());

    /**
     * 进行中的外派：待外派、待生效
     */
    private static final Set<String> ONGOING_DISPATCH_STATUS = ImmutableSet.of(DispatchStatusEnum.WAIT_DISPATCH.getCode(),
            DispatchStatusEnum.WAITEFFECT_DISPATCH.getCode());

    @Override
    public Map<DynamicObject, List<String>> batchSubmitValidate(DynamicObject[] bills, DispatchPageTypeEnum pageType, String operateKey,
            boolean addNew, boolean allMsg) {
        // allMsg is forced to true here, so the trim below sees every person message and applies
        // the caller's allMsg once to the combined list.
        Map<DynamicObject, List<String>> personRes = getValidateInfo(bills, pageType, operateKey, true);
        Map<DynamicObject, List<String>> result = new LinkedHashMap<>(bills.length);
        // A null or unknown operateKey falls through to the submit wording.
        String operateName = getOperateName(operateKey);
        for (DynamicObject bill : bills) {
            List<String> msgs = new ArrayList<>();
            // A stored bill whose id no longer exists stops with only the deletion message. New
            // bills skip this query because they have no row yet.
            if (!addNew && !DispatchBillRepository.getInstance().isExists(bill.getLong("id"))) {
                msgs.add(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "DispatchBillServiceImpl_0", "hr-ham-business"));
                result.put(bill, msgs);
                continue;
            }
            // 状态不允许时不再做其他校验
            if (!validateStatus(bill, pageType, operateName, msgs)) {
                result.put(bill, msgs);
                continue;
            }
            if (bill.getDynamicObject("ermanfile") == null) {
                msgs.add(ResManager.loadKDString("请选择外派人员。", "DispatchBillServiceImpl_1", "hr-ham-business"));
            } else {
                // personRes has an entry for every bill because getValidateInfo stores each list
                // before any early continue.
                msgs.addAll(personRes.get(bill));
            }
            // Required fields are checked only on submit, so save and modify accept an incomplete
            // bill.
            if (HRStringUtils.equals("submit", operateKey)) {
                validateRequired(bill, pageType, msgs);
            }
            // Example: with allMsg false and messages [ongoing bill, already dispatched, missing
            // start date], only the first is kept. The kept message is a copy of the sublist, not
            // a view.
            result.put(bill, allMsg || msgs.size() <= 1 ? msgs : new ArrayList<>(msgs.subList(0, 1)));
        }
        log.info("DispatchBillServiceImpl.batchSubmitValidate operateKey: {}, bills: {}", operateKey, bills.length);
        return result;
    }

    @Override
    public Map<DynamicObject, List<String>> getValidateInfo(DynamicObject[] bills, DispatchPageTypeEnum pageType, String operateKey,
            boolean allMsg) {
        Map<DynamicObject, List<String>> result = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            List<String> msgs = new ArrayList<>();
            // The list is stored before any check, so a bill with no resolvable person still maps
            // to an empty list.
            result.put(bill, msgs);
            DynamicObject person = getPerson(bill);
            if (person == null) {
                continue;
            }
            long personId = person.getLong("id");
            String personName = person.getString("name");
            List<Long> fileIds = new ArrayList<>();
            List<Long> dispatchFileIds = new ArrayList<>();
            // Ongoing bills are matched on every file of the person, while active dispatch is
            // checked only on files whose filetype is dispatch.
            for (DynamicObject file : FILE_HELPER.query("id,filetype", new QFilter[] {new QFilter("person", "=", personId)})) {
                fileIds.add(file.getLong("id"));
                if (HRStringUtils.equals("dispatch", file.getString("filetype"))) {
                    dispatchFileIds.add(file.getLong("id"));
                }
            }
            // 同一人员进行中的其他外派单（未终止）
            QFilter ongoing = new QFilter("ermanfile", "in", fileIds)
                    .and(new QFilter("dispatchstatus", "in", ONGOING_DISPATCH_STATUS))
                    .and(new QFilter("outstatus", "<>", DispatchOutStatusEnum.SUSPEND_DISPATCHALL.getCode()))
                    .and(new QFilter("instatus", "<>", DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode()))
                    .and(new QFilter("id", "<>", bill.getLong("id")));
            // The bill's own id is excluded so that validating a saved bill does not match itself.
            // Only the first match's billno appears in the message.
            DynamicObject[] ongoingBills = DispatchBillRepository.getInstance().query("id,billno", new QFilter[] {ongoing});
            if (ongoingBills.length > 0) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”当前已有进行中的外派单（{1}）。",
                        "DispatchBillServiceImpl_2", "hr-ham-business"), personName, ongoingBills[0].getString("billno")));
            }
            // 已在外派中：外派档案有有效的外派记录
            if (!dispatchFileIds.isEmpty()) {
                // A single valid record is enough; only the result count is used.
                QFilter valid = new QFilter("ermanfile", "in", dispatchFileIds).and(new QFilter("dispstatus", "=", "1"));
                if (RECORD_HELPER.query("id", new QFilter[] {valid}).length > 0) {
                    msgs.add(MessageFormat.format(ResManager.loadKDString("所选人员“{0}”当前处于外派中，不可重复发起外派。",
                            "DispatchBillServiceImpl_3", "hr-ham-business"), personName));
                }
            }
            // Trims in place. When both apply, the ongoing-bill message is the one kept.
            if (!allMsg && msgs.size() > 1) {
                msgs.subList(1, msgs.size()).clear();
            }
        }
        return result;
    }

    @Override
    public DynamicObject[] queryDispatch(Object[] ids) {
        // ids goes into an in filter, and only QUERY_FIELDS are loaded.
        return DispatchBillRepository.getInstance().query(QUERY_FIELDS, new QFilter[] {new QFilter("id", "in", ids)});
    }

    @Override
    public DynamicObject queryOneDispatch(Long id) {
        return DispatchBillRepository.getInstance().queryOne(QUERY_FIELDS, id);
    }

    @Override
    public List<Long> invokeGetSuperiorByRule(DynamicObject bill, String orgField, String patternField, String positionField) {
        // Any pattern value other than "1", null included, takes the department route.
        if ("1".equals(bill.getString(patternField))) {
            // 岗位模式：上级岗位的任职人员
            DynamicObject position = HRStringUtils.isEmpty(positionField) ? null : bill.getDynamicObject(positionField);
            // An empty positionField name or an empty position yields an empty list and does not
            // fall back to the department.
            if (position == null) {
                return new ArrayList<>();
            }
            return getParentPositionHolders(position.getLong("id"));
        }
        // 其他模式：部门负责人
        String deptField = COMPANY_DEPT_FIELDS.getOrDefault(orgField, orgField);
        DynamicObject dept = bill.getDynamicObject(deptField);
        if (dept == null) {
            return new ArrayList<>();
        }
        return invokeGetMainChargeInfoByOrg(Collections.singletonList(dept.getLong("id")));
    }

    @Override
    public List<Long> invokeGetMainChargeInfoByOrg(List<Long> orgIds) {
        List<Long> personIds = new ArrayList<>();
        // charger is multi-valued, and each entry holds a person id in fbasedataid_id.
        DynamicObject[] orgs = ADMIN_ORG_HELPER.query("id,charger", new QFilter[] {new QFilter("id", "in", orgIds)});
        for (DynamicObject org : orgs) {
            DynamicObjectCollection chargers = org.getDynamicObjectCollection("charger");
            for (DynamicObject charger : chargers) {
                long personId = charger.getLong("fbasedataid_id");
                // Duplicates are dropped while first-seen order is kept. For example, orgs
                // returned with chargers [5,7] and [7,9] give [5,7,9].
                if (!personIds.contains(personId)) {
                    personIds.add(personId);
                }
            }
        }
        return personIds;
    }

    @Override
    public boolean validateDispatchAsDirector(DynamicObject bill, DispatchPageTypeEnum pageType) {
        // A bill whose person cannot be resolved counts as not a director.
        DynamicObject person = getPerson(bill);
        return person != null && person.getBoolean("isdirector");
    }

    @Override
    public String getDirectorTip(DispatchPageTypeEnum pageType, DynamicObject bill) {
        String tip;
        // Only DISPATCH_IN picks the dispatch-in wording; any other page type, null included, gets
        // the dispatch-out wording.
        if (pageType == DispatchPageTypeEnum.DISPATCH_IN) {
            tip = ResManager.loadKDString("所选人员“{0}”为董事，不可发起外派派入。", "DispatchBillServiceImpl_4", "hr-ham-business");
        } else {
            tip = ResManager.loadKDString("所选人员“{0}”为董事，不可发起外派派出。", "DispatchBillServiceImpl_5", "hr-ham-business");
        }
        // 选人时单据上的人员尚未赋值，姓名按任职档案的人员填入
        DynamicObject person = getPerson(bill);
        // An unresolved person leaves the name slot empty instead of failing.
        return MessageFormat.format(tip, person == null ? "" : person.getString("name"));
    }

    @Override
    public Pair<Boolean, String> validateDispatchLaborrel(DynamicObject ermanFile) {
        // Every early exit returns FALSE with an empty tip: no file passed, a missing file or
        // labor-relation status, or a status that is not probation.
        if (ermanFile == null) {
            return Pair.of(Boolean.FALSE, "");
        }
        // The file is reloaded by id, so the passed object only needs its id.
        DynamicObject file = FILE_HELPER.queryOne("id,person,laborrelstatus", ermanFile.getLong("id"));
        DynamicObject laborRelStatus = file == null ? null : file.getDynamicObject("laborrelstatus");
        if (laborRelStatus == null) {
            return Pair.of(Boolean.FALSE, "");
        }
        DynamicObject status = LABORREL_HELPER.queryOne("id,isprobation", laborRelStatus.getLong("id"));
        if (status == null || !status.getBoolean("isprobation")) {
            return Pair.of(Boolean.FALSE, "");
        }
        DynamicObject personRef = file.getDynamicObject("person");
        DynamicObject person = personRef == null ? null : PERSON_HELPER.queryOne("id,name", personRef.getLong("id"));
        String tip = ResManager.loadKDString("所选人员“{0}”处于试用期，请确认是否继续外派。", "DispatchBillServiceImpl_6", "hr-ham-business");
        // The result stays TRUE even if the person cannot be loaded; only the name slot is then
        // empty.
        return Pair.of(Boolean.TRUE, MessageFormat.format(tip, person == null ? "" : person.getString("name")));
    }

    /**
     * 当前页面一侧的状态须为待提交或待重新提交
     *
     * @return 状态是否允许
     */
    private boolean validateStatus(DynamicObject bill, DispatchPageTypeEnum pageType, String operateName, List<String> msgs) {
        // Only the page's own side is checked: the in page reads instatus, and every other page
        // type reads outstatus. Both are tested against codes from DispatchOutStatusEnum, so
        // instatus passes only when it uses those same codes. On failure, the message shows the
        // status name and the operation wording.
        if (pageType == DispatchPageTypeEnum.DISPATCH_IN) {
            String inStatus = bill.getString("instatus");
            if (!SUBMITTABLE_STATUS.contains(inStatus)) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("派入状态为“{0}”的单据不能{1}。", "DispatchBillServiceImpl_7",
                        "hr-ham-business"), DispatchInStatusEnum.getName(inStatus), operateName));
                return false;
            }
        } else {
            String outStatus = bill.getString("outstatus");
            if (!SUBMITTABLE_STATUS.contains(outStatus)) {
                msgs.add(MessageFormat.format(ResManager.loadKDString("派出状态为“{0}”的单据不能{1}。", "DispatchBillServiceImpl_8",
                        "hr-ham-business"), DispatchOutStatusEnum.getName(outStatus), operateName));
                return false;
            }
        }
        return true;
    }

    /**
     * 提交时的必填项：先派出后派入的派出单填计划信息，其余填实际派入信息
     */
    private void validateRequired(DynamicObject bill, DispatchPageTypeEnum pageType, List<String> msgs) {
        Map<String, String> required = new LinkedHashMap<>(8);
        boolean isIn = pageType == DispatchPageTypeEnum.DISPATCH_IN;
        // disoutinorder is compared with OUT_2_IN's getOrder value, and a null order takes the
        // actual-information branch. Only the in page adds the work location.
        if (!isIn && HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), bill.getString("disoutinorder"))) {
            required.put("planstartdate", ResManager.loadKDString("计划外派开始日期", "DispatchBillServiceImpl_9", "hr-ham-business"));
            required.put("planenddate", ResManager.loadKDString("计划外派结束日期", "DispatchBillServiceImpl_10", "hr-ham-business"));
            required.put("plandepin", ResManager.loadKDString("拟派入部门", "DispatchBillServiceImpl_11", "hr-ham-business"));
            required.put("planreachdate", ResManager.loadKDString("拟派入到岗日期", "DispatchBillServiceImpl_12", "hr-ham-business"));
        } else {
            required.put("startdate", ResManager.loadKDString("外派开始日期", "DispatchBillServiceImpl_13", "hr-ham-business"));
            required.put("enddate", ResManager.loadKDString("外派结束日期", "DispatchBillServiceImpl_14", "hr-ham-business"));
            required.put("deptin", ResManager.loadKDString("派入部门", "DispatchBillServiceImpl_15", "hr-ham-business"));
            required.put("reachdate", ResManager.loadKDString("派入到岗日期", "DispatchBillServiceImpl_16", "hr-ham-business"));
            if (isIn) {
                required.put("baselocationin", ResManager.loadKDString("派入工作地", "DispatchBillServiceImpl_17", "hr-ham-business"));
            }
        }
        String tip = ResManager.loadKDString("请填写“{0}”。", "DispatchBillServiceImpl_18", "hr-ham-business");
        required.forEach((field, caption) -> {
            Object value = bill.get(field);
            // A field counts as missing only when it is null or an empty string, so a zero number
            // counts as filled. One message is added per missing field, in insertion order.
            if (value == null || (value instanceof String && HRStringUtils.isEmpty((String) value))) {
                msgs.add(MessageFormat.format(tip, caption));
            }
        });
    }

    private String getOperateName(String operateKey) {
        if (HRStringUtils.equals("save", operateKey)) {
            return ResManager.loadKDString("保存", "DispatchBillServiceImpl_19", "hr-ham-business");
        }
        if (HRStringUtils.equals("modify", operateKey)) {
            return ResManager.loadKDString("修改", "DispatchBillServiceImpl_20", "hr-ham-business");
        }
        return ResManager.loadKDString("提交", "DispatchBillServiceImpl_21", "hr-ham-business");
    }

    /**
     * 单据所选任职档案的人员
     */
    private DynamicObject getPerson(DynamicObject bill) {
        // Takes two lookups: the file by id for its person reference, then the person with number,
        // name and isdirector. Any missing link returns null.
        DynamicObject ermanFile = bill.getDynamicObject("ermanfile");
        if (ermanFile == null) {
            return null;
        }
        DynamicObject file = FILE_HELPER.queryOne("id,person", ermanFile.getLong("id"));
        DynamicObject personRef = file == null ? null : file.getDynamicObject("person");
        return personRef == null ? null : PERSON_HELPER.queryOne("id,number,name,isdirector", personRef.getLong("id"));
    }

    /**
     * 岗位的上级岗位的任职人员（主任职档案）
     */
    private List<Long> getParentPositionHolders(long positionId) {
        List<Long> personIds = new ArrayList<>();
        // A missing position or one without a parent yields an empty list.
        DynamicObject position = POSITION_HELPER.queryOne("id,parent", positionId);
        DynamicObject parent = position == null ? null : position.getDynamicObject("parent");
        if (parent == null) {
            return personIds;
        }
        // Only primary files on the parent position count, and each person is added once, in query
        // order.
        QFilter filter = new QFilter("position", "=", parent.getLong("id")).and(new QFilter("isprimary", "=", Boolean.TRUE));
        for (DynamicObject file : FILE_HELPER.query("id,person", new QFilter[] {filter})) {
            DynamicObject person = file.getDynamicObject("person");
            if (person != null && !personIds.contains(person.getLong("id"))) {
                personIds.add(person.getLong("id"));
            }
        }
        return personIds;
    }
}
