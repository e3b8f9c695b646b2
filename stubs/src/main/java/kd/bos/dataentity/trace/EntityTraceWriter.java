// Stand-in for the platform: a writer of span messages.
package kd.bos.dataentity.trace;

public interface EntityTraceWriter {
    enum InfoLevel {
        NORMAL, IMPORTANT
    }

    void write(EntityTraceSpanInfo span, String message, InfoLevel level);

    void close(EntityTraceSpanInfo span);
}
