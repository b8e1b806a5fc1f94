/*
 * Implements return-bill lookups, initial-value maps and termination on top of
 * DispatchBackRepository. The two build methods turn a dispatch record or a map of card fields
 * into maps keyed by return-bill field names. terminateValidate inspects only backstatus, and
 * terminate changes the bill in memory and writes it through updateOne without repeating that
 * check.
 */
package kd.hr.ham.business.domain.service.bill.impl;

import java.text.MessageFormat;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBackRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBackBillService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class DispatchBackBillServiceImpl implements IDispatchBackBillService {

    private static final Log LOG = LogFactory.getLog(DispatchBackBillServiceImpl.class);

    /**
     * 审批状态（auditstatus）：已终止
     */
    private static final String AUDIT_DISCARD = "G";

    /**
     * 进行中的派返状态
     */
    private static final String[] ONGOING_STATUS = {DispatchBackStatusEnum.WAIT_SUBMIT.getCode(),
        DispatchBackStatusEnum.WAIT_RESUBMIT.getCode(), DispatchBackStatusEnum.ALR_SUBMIT.getCode(),
        DispatchBackStatusEnum.APPROVING.getCode()};

    /**
     * 外派记录字段 -> 派返单字段：两边同名
     */
    private static final String[] RECORD_AREA_FIELDS = {"orgin", "adminorgin", "companyin", "deptin", "countryin",
        "cmpempin", "empgroupin", "pospatternin", "positionin", "poststandardin", "jobin", "baselocationin",
        "startdate"};

    @Override
    public DynamicObject queryOneDispatchBack(Long pk) {
        return DispatchBackRepository.getInstance().queryOne(pk);
    }

    @Override
    public DynamicObject queryOnGoingByErManFile(long ermanFileId) {
        QFilter filter = new QFilter("ermanfile", "=", ermanFileId)
            .and(new QFilter("backstatus", "in", ONGOING_STATUS));
        // Only id, billno and backstatus are loaded, so the result is not a full bill.
        return DispatchBackRepository.getInstance().queryOne("id,billno,backstatus", new QFilter[] {filter});
    }

    @Override
    public Map<String, Object> buildRecordAreaParam(DynamicObject recordObj) {
        // A LinkedHashMap keeps the RECORD_AREA_FIELDS order, and the expected size 16 covers the
        // 13 fields.
        Map<String, Object> params = Maps.newLinkedHashMapWithExpectedSize(16);
        for (String field : RECORD_AREA_FIELDS) {
            // Keys are the record's own field names because the return bill uses the same names
            // for its dispatch-in area.
            params.put(field, recordObj.get(field));
        }
        return params;
    }

    @Override
    public Map<String, Object> buildBackAreaParam(Map<String, Object> cardFields) {
        Map<String, Object> params = Maps.newLinkedHashMapWithExpectedSize(16);
        // Each card key ending in _id is renamed to the matching back-side field. For example,
        // org_id becomes orgback, adminorg_id becomes deptback and affiliateadminorg_id becomes
        // adminorgback. Only pospattern is read without the suffix. A key missing from cardFields
        // stores null.
        params.put("person", cardFields.get("person_id"));
        params.put("laborrelstatus", cardFields.get("laborrelstatus_id"));
        params.put("orgback", cardFields.get("org_id"));
        params.put("companyback", cardFields.get("company_id"));
        params.put("deptback", cardFields.get("adminorg_id"));
        params.put("adminorgback", cardFields.get("affiliateadminorg_id"));
        params.put("empgroupback", cardFields.get("empgroup_id"));
        params.put("cmpempback", cardFields.get("managingscope_id"));
        params.put("countryback", cardFields.get("country_id"));
        params.put("pospatternback", cardFields.get("pospattern"));
        params.put("positionback", cardFields.get("position_id"));
        params.put("poststandardback", cardFields.get("stdposition_id"));
        params.put("jobback", cardFields.get("job_id"));
        return params;
    }

    @Override
    public DyObjValidateContext terminateValidate(DynamicObject bill) {
        DyObjValidateContext context = new DyObjValidateContext(bill);
        String backStatus = bill.getString("backstatus");
        String billNo = bill.getString("billno");
        // The two checks are exclusive: DISCARD gets only the repeat message, PASS gets only the
        // approved message, and any other backstatus, null included, passes.
        if (HRStringUtils.equals(DispatchBackStatusEnum.DISCARD.getCode(), backStatus)) {
            context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                "单据（{0}）已终止，不能重复终止。", "DispatchBackBillServiceImpl_0", "hr-ham-business"), billNo));
        } else if (HRStringUtils.equals(DispatchBackStatusEnum.PASS.getCode(), backStatus)) {
            context.getValidatorContext().addValidateResult(MessageFormat.format(ResManager.loadKDString(
                "单据（{0}）已审批通过，不能终止。", "DispatchBackBillServiceImpl_1", "hr-ham-business"), billNo));
        }
        return context;
    }

    @Override
    public void terminate(DynamicObject bill, Object reason) {
        LOG.info("DispatchBackBillServiceImpl.terminate_billno:{}", bill.getString("billno"));
        // backstatus and auditstatus are both set to terminated; billstatus is left unchanged.
        bill.set("backstatus", DispatchBackStatusEnum.DISCARD.getCode());
        bill.set("auditstatus", AUDIT_DISCARD);
        // String.valueOf stores a null reason as the text "null".
        bill.set("terminatersn", String.valueOf(reason));
        // Persists the three changed fields to ham_dispback through the inherited updateOne.
        DispatchBackRepository.getInstance().updateOne(bill);
    }
}
