// Stand-in for the host platform: loggers write to stderr only when -Dhost.log=true.
package kd.bos.logging;

public class LogFactory {
    private static final boolean ON = Boolean.getBoolean("host.log");

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            private void write(String level, String msg, Object... args) {
                if (!ON) {
                    return;
                }
                StringBuilder b = new StringBuilder(String.valueOf(msg));
                if (args != null) {
                    for (Object a : args) {
                        int i = b.indexOf("{}");
                        if (i < 0) {
                            if (a instanceof Throwable) {
                                b.append(' ').append(a);
                            }
                            continue;
                        }
                        b.replace(i, i + 2, String.valueOf(a));
                    }
                }
                System.err.println(level + " " + name + " - " + b);
            }

            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }
        };
    }
}
