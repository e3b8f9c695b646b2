/*
 * Keeps the context of the latest exception seen on FormService spans and writes it once to the
 * trace writers as a readable call stack. throwException and error record the failing span as a
 * SpanNode chain running from that span up through its parents. Later calls for a span already in
 * that chain only refresh its tags, while a span outside the chain replaces the whole record.
 * close also refreshes tags, ignoreException drops the record and error prints it. The
 * errorSpanNode field is the state shared between calls, and setWriterManager has to run before
 * error can print.
 */
package kd.bos.entity.trace.listener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.trace.tagval.TagValue;

/**
 * WEB错误上下文监听器。<br>
 * 当捕获到异常时，最后打印错误堆栈时，输出一份异常上下文信息，包括发生异常的span、throw异常的span，运行链路上对应的call栈。<br>
 * <b>注：</b>KDErrorListener不支持多线程。
 * 
 */
public class KDErrorListener implements EntityTraceListener {

    /**
     * Filled once in the static block and returned as is by getListenTypes, so the listener
     * subscribes only to FormService spans.
     */
    private static final Set<String> TYPES = new HashSet<>(1);
    private static final String SPAN_TYPE_FORMSERVICE = "FormService";
    /**
     * Upper bound on the nodes printed from the error span upward; a chain of 60 nodes prints the
     * error span and its first 49 ancestors.
     */
    private static final int MAX_SPAN_LEVEL = 50;
    /**
     * Length argument passed to TagValue.convToString for locale tag values only; plain tags go
     * through the overload without a length argument.
     */
    private static final int MAX_TAG_LENGTH = 5000;

    static {
        TYPES.add(SPAN_TYPE_FORMSERVICE);
    }

    private WriterManager writerManager;

    /**
     * Head of the recorded chain: the span where the exception was recorded, linked through
     * getParent to its ancestors; null when nothing is recorded.
     */
    private SpanNode errorSpanNode;

    @Override
    public void setWriterManager(WriterManager writerManager) {
        this.writerManager = writerManager;
    }

    @Override
    public void setConfig(EntityTraceConfig config) {

    }

    @Override
    public void setParam(ListenSchemeParam param) {

    }

    @Override
    public Set<String> getListenTypes() {
        return TYPES;
    }

    public void event(EntityTraceSpanInfo span, String event) {

    }

    /**
     * find looks only at the recorded span and its ancestors. With a chain 7 -> 4 -> 1, a call for
     * span 4 refreshes node 4's tags and keeps the original message and exception, but a call for
     * span 9 starts a new chain at 9.
     */
    public void throwException(EntityTraceSpanInfo span, String msg, Throwable e) {
        if (errorSpanNode == null) {
            createErrorSpan(span, msg, e);
        } else {
            SpanNode parentNode = errorSpanNode.find(span.getId());
            if (parentNode != null) {
                parentNode.setTags(span.getTags());
                parentNode.setLocaleTags(span.getLocaleTags());
            } else {
                createErrorSpan(span, msg, e);
            }
        }
    }

    /**
     * After clearing, a later error call prints only what it records itself.
     */
    public void ignoreException(EntityTraceSpanInfo span) {
        errorSpanNode = null;
    }

    /**
     * Records the span the same way as throwException and then prints; each chain is printed at
     * most once because printErrorSpan sets the print flag on its head node.
     */
    public void error(EntityTraceSpanInfo span, String msg, Throwable e) {
        if (errorSpanNode == null) {
            createErrorSpan(span, msg, e);
        } else {
            SpanNode parentNode = errorSpanNode.find(span.getId());
            if (parentNode != null) {
                parentNode.setTags(span.getTags());
                parentNode.setLocaleTags(span.getLocaleTags());
            } else {
                createErrorSpan(span, msg, e);
            }
        }
        // error处理时输出错误栈
        printErrorSpan(span);
    }

    /**
     * Copies the closing span's tags into its node when the span is in the recorded chain, so a
     * later print shows the values it held at close; other spans are ignored.
     */
    public void close(EntityTraceSpanInfo span) {
        if (errorSpanNode == null) {
            return;
        }
        SpanNode parentNode = errorSpanNode.find(span.getId());
        if (parentNode != null) {
            parentNode.setTags(span.getTags());
            parentNode.setLocaleTags(span.getLocaleTags());
        }
    }

    /**
     * Replaces any earlier chain; the message and exception are stored on the head node alone.
     */
    private void createErrorSpan(EntityTraceSpanInfo span, String msg, Throwable e) {
        errorSpanNode = SpanNode.create(span);
        errorSpanNode.setErrMsg(msg);
        errorSpanNode.setException(e);
    }

    /**
     * Skipped when nothing is recorded or this chain was already written; a chain made by
     * createErrorSpan starts unprinted.
     */
    private void printErrorSpan(EntityTraceSpanInfo span) {
        if (errorSpanNode == null || errorSpanNode.isPrint()) {
            return;
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("实体运行监控框架，监听到异常事件，异常上下文信息：");
        // 异常信息内容
        String errMsg = errorSpanNode.getErrMsg();
        if (StringUtils.isNotBlank(errMsg)) {
            sBuilder.append(System.lineSeparator()).append(errMsg);
        }
        Throwable e = errorSpanNode.getException();
        if (e != null) {
            sBuilder.append(System.lineSeparator()).append(e.getClass().getName());
            if (StringUtils.isNotBlank(e.getMessage())) {
                sBuilder.append(": ").append(e.getMessage());
            }
        }
        // span的调用栈
        SpanNode spanNode = errorSpanNode;
        int callLevel = 0;
        // Walks from the error span toward the root, so the deepest call is listed first, as in a
        // Java stack trace.
        while (spanNode != null && callLevel < MAX_SPAN_LEVEL) {
            joinSpanInfo(spanNode, sBuilder);
            spanNode = spanNode.getParent();
            callLevel++;
        }
        writerManager.write(span, sBuilder.toString(), EntityTraceWriter.InfoLevel.IMPORTANT);
        errorSpanNode.setPrint(true);
    }

    /**
     * Writes one frame as "at type.name()", then each tag and locale tag on its own indented line
     * with the value in quotes; both maps must be non-null.
     */
    private void joinSpanInfo(SpanNode span, StringBuilder sBuilder) {
        sBuilder.append(System.lineSeparator()).append("at ");
        sBuilder.append(span.getType()).append(".").append(span.getName()).append("()");
        for (Map.Entry<String, String> entry : span.getTags().entrySet()) {
            sBuilder.append(System.lineSeparator()).append("    ");
            sBuilder.append(entry.getKey()).append(": \"");
            sBuilder.append(TagValue.convToString(entry.getValue()));
            sBuilder.append("\" ");
        }
        for (Map.Entry<String, Object> entry : span.getLocaleTags().entrySet()) {
            sBuilder.append(System.lineSeparator()).append("    ");
            sBuilder.append(entry.getKey()).append(": \"");
            sBuilder.append(TagValue.convToString(entry.getValue(), MAX_TAG_LENGTH));
            sBuilder.append("\" ");
        }
    }

    public static class SpanNode {
        private SpanNode parent;
        private long spanId;
        private String type;
        private String name;
        private Map<String, String> tags;
        private Map<String, Object> localeTags;
        private String errMsg;
        private Throwable exception;
        private boolean print;

        /**
         * Builds the chain for the span and its ancestors and returns the node for the span
         * itself. The spanIds set ends the walk when an id repeats, so a parent loop 5 -> 3 -> 5
         * gives the two nodes 5 -> 3 instead of looping forever.
         */
        public static SpanNode create(EntityTraceSpanInfo span) {
            SpanNode spanNode = new SpanNode(span.getId(), span.getType(), span.getName(), span.getTags(),
                    span.getLocaleTags());
            Set<Long> spanIds = new HashSet<>(16);
            spanIds.add(span.getId());
            EntityTraceSpanInfo parentSpan = span.getParent();
            SpanNode parentNode = spanNode;
            while (parentSpan != null && spanIds.add(parentSpan.getId())) {
                SpanNode tempNode = new SpanNode(parentSpan.getId(), parentSpan.getType(), parentSpan.getName(),
                        parentSpan.getTags(), parentSpan.getLocaleTags());
                parentNode.setParent(tempNode);
                parentSpan = parentSpan.getParent();
                parentNode = tempNode;
            }
            return spanNode;
        }

        public SpanNode(long spanId, String type, String name, Map<String, String> tags,
                Map<String, Object> localeTags) {
            this.spanId = spanId;
            this.type = type;
            this.name = name;
            this.tags = tags;
            this.localeTags = localeTags;
        }

        public SpanNode getParent() {
            return parent;
        }

        public void setParent(SpanNode parent) {
            this.parent = parent;
        }

        public long getSpanId() {
            return spanId;
        }

        public void setSpanId(long spanId) {
            this.spanId = spanId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }

        public Map<String, Object> getLocaleTags() {
            return localeTags;
        }

        public void setLocaleTags(Map<String, Object> localeTags) {
            this.localeTags = localeTags;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public Throwable getException() {
            return exception;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }

        public boolean isPrint() {
            return print;
        }

        public void setPrint(boolean print) {
            this.print = print;
        }

        /**
         * Checks this node, then each ancestor in turn, and returns null once the root is passed
         * without a match; descendants are never found.
         */
        public SpanNode find(long spanId) {
            if (this.spanId == spanId) {
                return this;
            }
            if (parent == null) {
                return null;
            }
            return parent.find(spanId);
        }

    }

}
