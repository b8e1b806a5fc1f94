// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
