package kd.bos.entity.trace.writer;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;

/**
 * Base of the trace writers. A writer keeps the configuration it is set up with.
 */
public abstract class AbstractEntityTraceWriter implements EntityTraceWriter {

    private EntityTraceConfig config;

    public EntityTraceConfig getConfig() {
        return config;
    }

    public void setConfig(EntityTraceConfig config) {
        this.config = config;
    }

    @Override
    public abstract void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level);

    /**
     * Nothing is held per span at this level.
     */
    @Override
    public void close(EntityTraceSpanInfo span) {
    }
}
