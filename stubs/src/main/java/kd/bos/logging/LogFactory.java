// Stand-in for the platform: logs that write to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO  " + name + ": " + msg);
            }

            public void debug(String msg) {
                System.err.println("DEBUG " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }
        };
    }
}
