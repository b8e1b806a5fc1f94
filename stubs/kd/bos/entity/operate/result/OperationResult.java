// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private boolean showMessage = true;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult(this);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * Always false in this stub. On the platform it reports whether the workflow needs
     * participants to be assigned before it can continue.
     */
    public boolean isNeedWfAssignPersons() {
        return false;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    // ---- host internal ----
    public void addError(Object pk, String msg) {
        errors.add(new OperateInfo(pk, msg));
        success = false;
        if (message == null || message.isEmpty()) {
            message = msg;
        }
    }
}
