/*
 * Defines the lookup of a dispatch employment file's latest dispatch record, with a static
 * accessor that resolves the implementation.
 */
package kd.hr.ham.business.domain.service.record;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;

/**
 * 外派记录服务
 */
public interface DispatchRecordService {

    /**
     * Each call delegates to ServiceFactory, so which object comes back depends on that factory's
     * registration.
     */
    static DispatchRecordService getInstance() {
        return ServiceFactory.getService(DispatchRecordService.class);
    }

    /**
     * 外派任职档案的最新外派记录（不含“待生效”的临时记录），没有时为null
     *
     * @param dispatchErmanFileId 外派任职档案id
     * @return 外派记录
     */
    DynamicObject queryOneDispatchRecord(long dispatchErmanFileId);
}
