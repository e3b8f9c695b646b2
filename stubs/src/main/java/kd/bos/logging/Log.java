// Stand-in for the platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void debug(String msg);

    void error(String msg);

    void error(Throwable e);
}
