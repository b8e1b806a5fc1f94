package kd.hr.ham.business.domain.status.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.status.handler.DispatchBillStatusHandler;

/**
 * 单据状态处理工具
 */
public class StatusHandleUtils {

    private StatusHandleUtils() {
    }

    /**
     * 由状态处理器按操作类型调整单据状态
     * @param handler 状态处理器
     * @param operateCode 操作类型
     * @param bill 单据
     */
    public static void handle(DispatchBillStatusHandler handler, String operateCode, DynamicObject bill) {
        handler.handle(operateCode, bill);
    }
}
