package kd.hr.ham.common.dispatch.constants;

/**
 * 派返页面常量（表单插件实现此接口）
 */
public interface DispatchBackPageConstants {
}
