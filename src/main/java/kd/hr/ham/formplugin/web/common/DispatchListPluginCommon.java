/*
 * Default helper for dispatch list plugins: it turns a failed OperationResult into a single error
 * notification and tells the caller whether to stop.
 */
package kd.hr.ham.formplugin.web.common;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 外派单据列表插件的公共方法
 */
public interface DispatchListPluginCommon {

    /**
     * 处理操作结果：失败时提示第一条错误信息（没有时提示操作失败）
     *
     * @param view 视图
     * @param result 操作结果
     * @return 操作失败、需中止后续处理时为true
     */
    default boolean handleOpResult(IFormView view, OperationResult result) {
        if (result.isSuccess()) {
            return false;
        }
        String errorMessage = ResManager.loadKDString("操作失败", "DispatchListPluginCommon_0", "hr-ham-formplugin");
        List<IOperateInfo> errInfos = result.getAllErrorOrValidateInfo();
        // Falls back to 操作失败 when there is no error info or its first message is empty. Unlike the
        // single-bill submit, it never uses result.getMessage().
        if (!CollectionUtils.isEmpty(errInfos) && HRStringUtils.isNotEmpty(errInfos.get(0).getMessage())) {
            errorMessage = errInfos.get(0).getMessage();
        }
        view.showErrorNotification(errorMessage);
        return true;
    }
}
