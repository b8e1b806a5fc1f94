package kd.hr.ham.business.domain.service.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.common.dispatch.enums.PersonChangeOperateTypeEnum;

/**
 * 外派单据的人员异动通知服务
 */
public interface IDispatchPersonChangeService {

    /**
     * 发送人员异动通知，每张单据一条
     * @param bills 外派单据（需有 id、billno、ermanfile）
     * @param operateType 异动操作类型
     * @param sendNow true 立即发送；false 通知留待稍后发送
     */
    void executePersonChangeNotice(DynamicObject[] bills, PersonChangeOperateTypeEnum operateType, boolean sendNow);
}
