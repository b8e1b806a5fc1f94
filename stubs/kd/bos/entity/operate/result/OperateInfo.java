// Stand-in for the host platform: an operation error message about one row.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
