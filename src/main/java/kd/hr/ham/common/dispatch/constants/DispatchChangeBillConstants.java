package kd.hr.ham.common.dispatch.constants;

/**
 * 外派变更单据常量（表单插件实现此接口）
 */
public interface DispatchChangeBillConstants {
}
