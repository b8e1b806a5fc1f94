/*
 * Answers the HR business unit lookup with one query on haos_adminorg covering all requested
 * organization ids, and emits a two-key map for each organization that has a unit.
 */
package kd.hr.ham.business.domain.service.common.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.common.IDispatchHRCSService;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 人力资源业务单元服务：按行政组织上维护的HR业务单元取值
 */
public class DispatchHRCSServiceImpl implements IDispatchHRCSService {

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorg");

    @Override
    public List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> orgBizTypes, Long typeId) {
        List<Map<String, Long>> result = new ArrayList<>(orgBizTypes.size());
        // An empty input returns the empty list without querying.
        if (orgBizTypes.isEmpty()) {
            return result;
        }
        DynamicObject[] orgs = ADMIN_ORG_HELPER.query("id,hrbu", new QFilter[] {new QFilter("id", "in", orgBizTypes.keySet())});
        // The result follows the order of the query rows, not the input map. Organizations not
        // found, or found without a unit, are left out, so the list can be shorter than the input.
        for (DynamicObject org : orgs) {
            DynamicObject hrBu = org.getDynamicObject("hrbu");
            if (hrBu != null) {
                Map<String, Long> item = new HashMap<>(4);
                item.put("adminOrgId", org.getLong("id"));
                item.put("hrBuId", hrBu.getLong("id"));
                result.add(item);
            }
        }
        return result;
    }
}
