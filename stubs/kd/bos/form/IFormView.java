// Stand-in for the host platform: the view of an open form, keeping what the user sees.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends FormShowParameter> T getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showFieldTip(FieldTip fieldTip);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void cacheFormShowParameter();

    void updateView();

    void updateControlMetadata(String key, Map<String, Object> config);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void close();
}
