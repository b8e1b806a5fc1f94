/*
 * Accumulates cross-validation messages; callers add to the live list that getMsgs returns.
 */
package kd.hr.ham.business.domain.status.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 跨事务校验结果
 */
public class CrossValidateResDto {

    private final List<CrossValidateMsg> msgs = new ArrayList<>();

    public List<CrossValidateMsg> getMsgs() {
        return msgs;
    }
}
