// Stand-in for the host platform: the validation part of an operation result.
package kd.bos.entity.operate.result;

public class ValidateResult {
    private final OperationResult owner;

    ValidateResult(OperationResult owner) {
        this.owner = owner;
    }

    public boolean isSuccess() {
        return owner.getAllErrorOrValidateInfo().isEmpty();
    }
}
