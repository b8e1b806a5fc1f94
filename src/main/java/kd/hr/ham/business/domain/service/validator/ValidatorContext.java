/*
 * Collects a bill's validation messages in the order they are added and renders them joined or
 * first-only.
 */
package kd.hr.ham.business.domain.service.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据校验结果
 */
public class ValidatorContext {

    private final List<String> validateResult = new ArrayList<>();

    public void addValidateResult(String msg) {
        validateResult.add(msg);
    }

    public List<String> getValidateResult() {
        // Returns the live list, so an empty list means no message has been recorded.
        return validateResult;
    }

    public String getValidateResultStr() {
        // Joins the messages with newlines, e.g. ["a","b"] gives "a\nb"; an empty list gives "".
        return String.join("\n", validateResult);
    }

    public String getFirValidateResultStr() {
        // Returns the first message, or "" when there is none.
        return validateResult.isEmpty() ? "" : validateResult.get(0);
    }
}
