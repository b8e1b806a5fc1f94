/*
 * Writes one operation log entry per call for a bill operation through LogServiceHelper, stamping
 * it with the current user and time.
 */
package kd.hr.ham.common.dispatch.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志工具
 */
public class AppLogUtils {

    private AppLogUtils() {
    }

    /**
     * 记录单据的操作日志
     * @param billFormId 单据实体
     * @param operateKey 操作标识
     * @param billNo 单据编号
     * @param opName 操作名称
     */
    public static void recordLog(String billFormId, String operateKey, String billNo, String opName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizObjID(billFormId);
        logInfo.setOpName(opName);
        // Note the order: billNo fills %1$s and operateKey fills %2$s, so
        // recordLog("ham_dispback", "submit", "PF-1", name) logs 单据编号：PF-1，操作标识：submit.
        logInfo.setOpDescription(ResManager.loadKDString("单据编号：%1$s，操作标识：%2$s", "AppLogUtils_0",
                "hr-ham-business", billNo, operateKey));
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // The time comes from DispatchDateUtils.now(), the current server clock.
        logInfo.setOpTime(DispatchDateUtils.now());
        LogServiceHelper.addLog(logInfo);
    }
}
