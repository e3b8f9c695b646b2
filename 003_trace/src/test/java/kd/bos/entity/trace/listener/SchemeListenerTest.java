/*
 * Tests two trace listeners by feeding them real spans from EntityTracer and capturing what they
 * pass to their writer manager. listen installs the JSON scheme parameter and a WriterManager that
 * appends each message to the shared written list. span creates a span, tags it from alternating
 * key/value arguments, waits, closes it and then hands it to the listener. The first test expects
 * only entryrow spans of watched entities to produce messages, in order; the second expects only
 * the plugin call slower than the configured timeout to be reported.
 */
package kd.bos.entity.trace.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

class SchemeListenerTest {
    /**
     * Shared by the writer stub and the assertions; JUnit 5 creates a new test instance per method
     * by default, so each test starts with an empty list.
     */
    private final List<String> written = new ArrayList<>();

    private void listen(EntityTraceListener listener, String param) {
        listener.setParam(new ListenSchemeParam(param));
        listener.setWriterManager(new WriterManager() {
            public void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level) {
                written.add(message);
            }

            public void close(EntityTraceSpanInfo span) {
            }
        });
    }

    private void span(EntityTraceListener listener, String type, String name, long sleep, String... tags) throws Exception {
        EntityTraceSpan span = EntityTracer.create(type, name, null);
        // tags must hold an even number of strings, each key followed by its value.
        for (int i = 0; i < tags.length; i += 2) {
            span.addTag(tags[i], tags[i + 1]);
        }
        Thread.sleep(sleep);
        // The span is closed before it is handed to the listener, as a finished span would be.
        span.close();
        listener.close(span);
    }

    @Test
    void entryRowChangesOfWatchedEntitiesAreWritten() throws Exception {
        EntryRowChangeListener listener = new EntryRowChangeListener();
        listen(listener, "{\"entities\":[\"bill1\"]}");
        span(listener, "entryrow", "addRow", 0, "entity", "bill1", "entry", "items", "action", "add", "row", "2");
        // A delete span without a row tag gives a message with no row suffix.
        span(listener, "entryrow", "deleteRow", 0, "entity", "bill1", "entry", "items", "action", "delete");
        // bill2 is not in the entities list, so this span writes nothing.
        span(listener, "entryrow", "addRow", 0, "entity", "bill2", "entry", "items", "action", "add");
        // A plugin-type span is ignored by this listener even though its entity is watched.
        span(listener, "plugin", "save", 0, "entity", "bill1", "action", "add");
        assertEquals(List.of("分录行新增：bill1.items row 2", "分录行删除：bill1.items"), written);
    }

    @Test
    void pluginCallsOverTheLimitAreReported() throws Exception {
        CallPluginAuditListener listener = new CallPluginAuditListener();
        listen(listener, "{\"timeout\":30}");
        // Sleeping 60 ms must push this call past the timeout of 30; only the message prefix is
        // checked because the reported cost varies from run to run.
        span(listener, "plugin", "beforeDoOperation", 60, "class", "demo.SlowPlugin");
        span(listener, "plugin", "afterBindData", 0, "class", "demo.FastPlugin");
        assertEquals(1, written.size());
        assertEquals(true, written.get(0).startsWith("插件调用超时：demo.SlowPlugin.beforeDoOperation() cost "));
    }
}
