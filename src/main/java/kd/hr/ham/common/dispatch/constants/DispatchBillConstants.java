package kd.hr.ham.common.dispatch.constants;

/**
 * 外派申请单常量，由外派单据插件实现
 */
public interface DispatchBillConstants {
}
