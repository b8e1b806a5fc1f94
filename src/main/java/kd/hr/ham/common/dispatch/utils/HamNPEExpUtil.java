package kd.hr.ham.common.dispatch.utils;

import kd.bos.exception.KDBizException;

/**
 * 空值校验工具
 */
public class HamNPEExpUtil {

    private HamNPEExpUtil() {
    }

    /**
     * 对象为空时抛出业务异常
     *
     * @param obj 对象
     * @param msg 异常信息
     */
    public static void throwExp(Object obj, String msg) {
        if (obj == null) {
            throw new KDBizException(msg);
        }
    }
}
