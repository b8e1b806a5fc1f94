/*
 * Null-tolerant emptiness check, used on validation message lists where null and empty both mean
 * no messages.
 */
package kd.hr.ham.common.dispatch.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollUtils {

    private CollUtils() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
