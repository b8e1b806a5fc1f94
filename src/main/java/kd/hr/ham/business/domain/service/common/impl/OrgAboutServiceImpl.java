/*
 * Finds a department's company by loading the administrative organization row with the
 * department's id and reading its company reference.
 */
package kd.hr.ham.business.domain.service.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.common.IOrgAboutService;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 组织服务：读取行政组织数据
 */
public class OrgAboutServiceImpl implements IOrgAboutService {

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorg");

    @Override
    public Long calculateCompanyByDep(DynamicObject dep) {
        // Returns 0 both when no organization row has this id and when the row has no company.
        DynamicObject org = ADMIN_ORG_HELPER.queryOne("id,company", dep.getLong("id"));
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        return company == null ? 0L : company.getLong("id");
    }
}
