/*
 * Declares the department-to-company lookup; getInstance resolves the implementation through
 * ServiceFactory by interface type.
 */
package kd.hr.ham.business.domain.service.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 组织服务
 */
public interface IOrgAboutService {

    static IOrgAboutService getInstance() {
        return ServiceFactory.getService(IOrgAboutService.class);
    }

    /**
     * 部门所属公司
     *
     * @param dep 部门
     * @return 公司id，部门没有所属公司时为0
     */
    Long calculateCompanyByDep(DynamicObject dep);
}
