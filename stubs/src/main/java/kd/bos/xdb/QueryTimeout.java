// Stand-in for the platform: a statement timeout of the current thread, lifted on close.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    private final Runnable onClose;

    public QueryTimeout(Runnable onClose) {
        this.onClose = onClose;
    }

    public void close() {
        onClose.run();
    }
}
