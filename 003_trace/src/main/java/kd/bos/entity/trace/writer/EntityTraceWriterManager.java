package kd.bos.entity.trace.writer;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.WriterManager;

/**
 * Writer manager of one trace configuration: passes messages and span closes on to the
 * configuration's write cache.
 */
public class EntityTraceWriterManager implements WriterManager {

    private final EntityTraceWriteCache writeCache = new EntityTraceWriteCache();

    public EntityTraceWriterManager(EntityTraceConfig config) {
        writeCache.setConfig(config);
    }

    @Override
    public void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level) {
        writeCache.write(span, message, level);
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        writeCache.close(span);
    }
}
