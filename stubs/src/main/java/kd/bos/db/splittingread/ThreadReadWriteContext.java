// Stand-in for the platform: a read context of the current thread (one database, so nothing to switch).
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {
    public void close() {
    }
}
