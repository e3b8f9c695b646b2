// Stand-in for the platform: a listener the tracer calls for spans of the types it listens to.
package kd.bos.dataentity.trace;

import java.util.Set;

public interface EntityTraceListener {
    void setWriterManager(WriterManager writerManager);

    void setConfig(EntityTraceConfig config);

    void setParam(ListenSchemeParam param);

    Set<String> getListenTypes();

    default void event(EntityTraceSpanInfo span, String event) {
    }

    default void throwException(EntityTraceSpanInfo span, String msg, Throwable e) {
    }

    default void ignoreException(EntityTraceSpanInfo span) {
    }

    default void error(EntityTraceSpanInfo span, String msg, Throwable e) {
    }

    default void close(EntityTraceSpanInfo span) {
    }
}
