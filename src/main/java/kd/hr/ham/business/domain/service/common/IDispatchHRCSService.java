/*
 * Declares the lookup from administrative organizations to their HR business units; getInstance
 * resolves the implementation through ServiceFactory.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 人力资源业务单元服务
 */
public interface IDispatchHRCSService {

    static IDispatchHRCSService getInstance() {
        return ServiceFactory.getService(IDispatchHRCSService.class);
    }

    /**
     * 行政组织所属的HR业务单元
     *
     * @param orgBizTypes 行政组织id -> 业务类型
     * @param typeId 职能类型
     * @return 每个有业务单元的组织一项：adminOrgId、hrBuId
     */
    List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> orgBizTypes, Long typeId);
}
