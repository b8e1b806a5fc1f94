/*
 * Single source of the current time, used when stamping operation log entries.
 */
package kd.hr.ham.common.dispatch.utils;

import java.util.Date;

/**
 * 外派日期工具
 */
public class DispatchDateUtils {

    private DispatchDateUtils() {
    }

    /**
     * 当前时间
     */
    public static Date now() {
        return new Date();
    }
}
