/*
 * Tests the trace pieces end to end: parameters read from system properties through
 * ListenSchemeLoader, the error reports of KDErrorListener, and the way EntityTraceWriterManager
 * groups rows into MessagePackages that MessageCacheWriter collects. Each test starts with the
 * shared package list cleared and a listener whose writer manager records "level message" strings
 * in written. System properties set by a test are cleared after it. close() closes each span
 * before passing it to the writer manager.
 */
package kd.bos.entity.trace;

import static kd.bos.dataentity.trace.EntityTraceWriter.InfoLevel.NORMAL;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.*;
import kd.bos.entity.trace.cache.*;
import kd.bos.entity.trace.cache.MessagePackage.Message;
import kd.bos.entity.trace.listener.KDErrorListener;
import kd.bos.entity.trace.scheme.*;
import kd.bos.entity.trace.writer.EntityTraceWriterManager;

class TraceTest {
    private static final String ROW = "bos.entitytrace.entryrowchange.param";
    private static final String AUDIT = "bos.entitytrace.callpluginaudit.param";
    private static final String N = System.lineSeparator();
    private final List<String> written = new ArrayList<>();
    /**
     * This is the static list that MessageCacheWriter fills and every test shares, so clear()
     * empties it first.
     */
    private final List<MessagePackage> sent = MessageCacheWriter.getPackages();
    private final KDErrorListener listener = new KDErrorListener();

    @BeforeEach
    void clear() {
        sent.clear();
        listener.setWriterManager(new WriterManager() {
            public void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level) {
                written.add(level + " " + message);
            }

            public void close(EntityTraceSpanInfo span) {
            }
        });
    }

    @AfterEach
    void clearProps() {
        List.of(ROW, AUDIT, "system.showstacktrace").forEach(System::clearProperty);
    }

    private static EntityTraceSpan span(String type, String name) {
        return EntityTracer.create(type, name, EntityTraceHint.getHintDisLinkAPM());
    }

    private static void close(WriterManager writers, EntityTraceSpan... spans) {
        for (EntityTraceSpan s : spans) {
            s.close();
            writers.close(s);
        }
    }

    private static EntityTraceWriterManager writers(boolean realtime, boolean stack) {
        return new EntityTraceWriterManager(new EntityTraceConfig(realtime, stack));
    }

    private static String traceId() {
        return "traceId: " + RequestContext.get().getTraceId();
    }

    @Test
    void mcParamNeedsEnableAndAParamTheListenerAccepts() {
        assertNull(ListenSchemeLoader.get("nope"));
        ListenScheme rows = ListenSchemeLoader.get("EntryRowChange");
        String ok = "{\"enable\":true,\"param\":{\"entities\":[\"bill\"]}}";
        System.setProperty(ROW, ok);
        assertEquals(ok, rows.getListenerParamByMC());
        // Each value fails in a different way: enable false, no param, an empty entities array,
        // and malformed JSON.
        for (String bad : new String[] {ok.replace("true", "false"), "{\"enable\":true}", ok.replace("\"bill\"", ""), "{"}) {
            System.setProperty(ROW, bad);
            assertNull(rows.getListenerParamByMC(), bad);
        }
        System.clearProperty(ROW);
        assertNull(rows.getListenerParamByMC());
        System.setProperty(AUDIT, "{\"enable\":true,\"param\":{\"timeout\":9}}");
        assertNotNull(ListenSchemeLoader.get("CallPluginAudit").getListenerParamByMC());
    }

    @Test
    void errorPrintsTheChainOnceAsImportant() {
        EntityTraceSpan root = span("FormService", "root");
        root.addTag("formId", "bill");
        EntityTraceSpan inner = span("FormService", "inner");
        inner.addTag("plain", "y".repeat(6000));
        inner.addLocaleTag("big", "x".repeat(6000));
        Exception e = new IllegalStateException("boom");
        // Only the first exception on the chain is reported; the later calls on root add nothing,
        // and the single entry is written when root closes.
        listener.throwException(inner, "failed", e);
        inner.close();
        listener.throwException(root, "other", new RuntimeException());
        listener.error(root, "other", e);
        listener.error(root, "again", e);
        root.close();
        assertEquals(1, written.size());
        // The chain runs from inner outward with each span's tags; the plain tag keeps all 6000
        // characters while the locale tag is cut to 5000.
        assertEquals("IMPORTANT 实体运行监控框架，监听到异常事件，异常上下文信息：" + N + "failed" + N + "java.lang.IllegalStateException: boom" + N
            + "at FormService.inner()" + N + "    plain: \"" + "y".repeat(6000) + "\" " + N + "    big: \"" + "x".repeat(5000)
            + "\" " + N + "at FormService.root()" + N + "    formId: \"bill\" ", written.get(0));
    }

    @Test
    void ignoredChainIsDroppedAndANewChainPrintsAtMost50Levels() {
        EntityTraceSpan root = span("FormService", "root");
        EntityTraceSpan inner = span("FormService", "inner");
        listener.throwException(inner, "ignored", new RuntimeException());
        // ignoreException drops the pending report, so the later error on root starts a new chain
        // that lists root alone.
        listener.ignoreException(inner);
        inner.close();
        listener.error(root, "second", new RuntimeException());
        root.close();
        List<EntityTraceSpan> deep = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Inserting at index 0 makes deep.get(0) the innermost span s59; the report lists s59
            // outward and stops at s10.
            deep.add(0, span("FormService", "s" + i));
        }
        listener.error(deep.get(0), "deep", new RuntimeException());
        deep.forEach(EntityTraceSpan::close);
        assertEquals(2, written.size());
        assertTrue(written.get(0).endsWith(N + "second" + N + "java.lang.RuntimeException" + N
            + "at FormService.root()"));
        String text = written.get(1);
        // 51 pieces are the message head plus 50 lines starting with "at".
        assertEquals(51, text.split(N + "at ").length);
        assertTrue(text.contains("at FormService.s59()") && text.endsWith("at FormService.s10()"));
    }

    @Test
    void packagesGoOutAfter450msOrAtRootClose() throws InterruptedException {
        EntityTraceWriterManager writers = writers(true, true);
        EntityTraceSpan root = span("FormService", "root");
        EntityTraceSpan a = span("Service", "a");
        writers.write(a, "first", NORMAL);
        writers.write(a, "second", NORMAL);
        // The pause makes a's cost at least 5 ms, as asserted below.
        Thread.sleep(5);
        close(writers, a);
        // Once the open package is older than 450 ms, the next write adds b's row and sends the
        // package, and "d" then starts a second package that goes out when root closes.
        Thread.sleep(460);
        EntityTraceSpan b = span("Service", "b");
        writers.write(b, "c".repeat(60000), NORMAL);
        writers.write(b, "d", NORMAL);
        close(writers, b, root);
        List<Message> rows = sent.get(0).getMessages();
        Message r = rows.get(0);
        Message m = rows.get(1);
        assertEquals(List.of(root.getId(), 1, root.buildSpanInfo(), traceId()), List.of(r.getId(), r.getLevel(), r.getMsg(), r.getTc()));
        // a's second write replaced "first" in the same row, and the row's ct holds a's cost.
        assertEquals(List.of(root.getId(), 2, "second", a.getCost()), List.of(m.getPid(), m.getLevel(), m.getMsg(), m.getCt()));
        assertTrue(m.getCt() >= 5 && m.getTc().startsWith(traceId()) && m.getTc().contains("\tat "));
        // The 60000-character message is cut to 50000.
        assertEquals(50000, rows.get(2).getMsg().length());
        Message d = sent.get(1).getMessages().get(0);
        // b's row already went out, so "d" becomes a "b.detail" row under b at level 3 with an
        // empty tc.
        assertEquals(List.of("b.detail", b.getId(), 3, "d", ""), List.of(d.getName(), d.getPid(), d.getLevel(), d.getMsg(), d.getTc()));
        // b and root had their rows in the first package, so their costs travel in the second one.
        assertEquals(Map.of(b.getId(), b.getCost(), root.getId(), root.getCost()), sent.get(1).getCosts());
    }

    @Test
    void fiveHundredRowsGoOutAndRootCloseStillSendsItsCost() {
        EntityTraceWriterManager writers = writers(true, false);
        EntityTraceSpan root = span("FormService", "root");
        // 499 child rows plus the root row make 500, which sends the first package; root's close
        // then sends a second package carrying root's cost.
        for (int i = 0; i < 499; i++) {
            EntityTraceSpan s = span("Service", "s" + i);
            writers.write(s, "m", NORMAL);
            close(writers, s);
        }
        close(writers, root);
        assertEquals(2, sent.size());
        assertEquals(500, sent.get(0).getMessages().size());
        // With stack traces off in the configuration, child rows get an empty tc.
        assertEquals("", sent.get(0).getMessages().get(1).getTc());
        assertTrue(sent.get(1).getCosts().containsKey(root.getId()));
    }

    @Test
    void stackTracesFollowTheSystemParamAndRealtimeOffKeepsNothing() {
        // With this system property false, the expectations below are a stack on job's row, an
        // empty tc on child's row, and only the trace id on the FormService root's row.
        System.setProperty("system.showstacktrace", "false");
        EntityTraceWriterManager writers = writers(true, true);
        EntityTraceSpan job = span("Service", "job");
        EntityTraceSpan child = span("Service", "child");
        writers.write(job, "j", NORMAL);
        writers.write(child, "c", NORMAL);
        close(writers, child, job);
        EntityTraceSpan form = span("FormService", "form");
        writers.write(form, "f", NORMAL);
        close(writers, form);
        assertTrue(sent.get(0).getMessages().get(0).getTc().contains("\tat "));
        assertEquals("", sent.get(0).getMessages().get(1).getTc());
        assertEquals(traceId(), sent.get(1).getMessages().get(0).getTc());
        // With realtime off, no package is sent and the span never gets its tags written.
        EntityTraceWriterManager off = writers(false, true);
        EntityTraceSpan span = span("FormService", "off");
        off.write(span, "x", NORMAL);
        close(off, span);
        assertEquals(2, sent.size());
        assertFalse(span.isWriteTag());
    }
}
