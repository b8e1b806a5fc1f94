/*
 * Pairs each sequencing choice with the code stored in disoutinorder. There is no lookup from code
 * back to constant, so callers compare getOrder() against stored values.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 派出派入顺序（disoutinorder）
 */
public enum DispatchOrderEnum {

    /**
     * 先派出后派入
     */
    OUT_2_IN("1"),

    /**
     * 先派入后派出
     */
    IN_2_OUT("2");

    private final String order;

    DispatchOrderEnum(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
