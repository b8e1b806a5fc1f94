// Stand-in for the host platform: resource texts (the given text, formatted only when arguments are given).
package kd.bos.dataentity.resource;

import kd.bos.lang.Lang;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(Lang lang, String text, String key, String app, Object... args) {
        return loadKDString(text, key, app, args);
    }
}
