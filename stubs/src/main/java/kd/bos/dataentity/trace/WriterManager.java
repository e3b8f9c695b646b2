// Stand-in for the platform: passes span messages on to the writers of a configuration.
package kd.bos.dataentity.trace;

public interface WriterManager {
    void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level);

    void close(EntityTraceSpanInfo span);
}
