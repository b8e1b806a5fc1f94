package kd.hr.ham.common.dispatch.constants;

/**
 * 派返单据常量（表单插件实现此接口）
 */
public interface DispbackBillConstants {
}
