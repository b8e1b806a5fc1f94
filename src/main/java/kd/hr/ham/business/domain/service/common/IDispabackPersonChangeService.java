/*
 * Declares the cross-transaction check run before a dispatch return: first build the parameter
 * from a dispatch employment file, then pass it to the overlap check.
 */
package kd.hr.ham.business.domain.service.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;

/**
 * 派返人员跨事务校验
 */
public interface IDispabackPersonChangeService {

    /**
     * Looks up the implementation through ServiceFactory by this interface type.
     */
    static IDispabackPersonChangeService getInstance() {
        return ServiceFactory.getService(IDispabackPersonChangeService.class);
    }

    /**
     * 由外派任职档案构建跨事务校验参数
     */
    CrossValidateParamDto getCrossValidateParamByRecordObj(DynamicObject dispatchErmanFile);

    /**
     * 人员其他进行中的人事变动：error 不可派返，tip 仅提示
     */
    CrossValidateResDto executePersonOverlapCheckByParam(CrossValidateParamDto paramDto);
}
