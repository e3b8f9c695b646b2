// Stand-in for the platform: a read-only context of the current thread, lifted on close.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {
    private final Runnable onClose;

    public ThreadReadWriteContext(Runnable onClose) {
        this.onClose = onClose;
    }

    public void close() {
        onClose.run();
    }
}
