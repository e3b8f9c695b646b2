/*
 * Collects trace span messages into an in-memory MessagePackage and hands each finished package to
 * MessageCacheWriter, but only when the writer's config is realtime. write records a span, first
 * recording from the root down any ancestors not yet written, and marks each recorded span with
 * its write tag. close attaches the span's cost and flushes when the root span closes. A package
 * is also flushed early once it holds 500 records or 450 ms of System.currentTimeMillis have
 * passed since its create time; the next write or close then starts a new package.
 */
package kd.bos.entity.trace.writer;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.trace.cache.MessageCacheWriter;
import kd.bos.entity.trace.cache.MessagePackage;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 实体trace数据实时写缓存
 */
class EntityTraceWriteCache extends AbstractEntityTraceWriter {

    /**
     * 达到单个消息包的 max 条数，保存数据
     */
    private static final int MAX_MSG_ROWS = 500;

    /**
     * 单个消息包的最大时长，到达后保存数据
     */
    private static final long MAX_TIME_SPAN = 450;

    private static final String FILE_ENTITY_TRACE_SPANIMPL = "EntityTraceSpanImpl.java";
    private static final String TAG_TRACEID = "traceId: ";

    /**
     * Span types whose root record gets only the trace id tag while stack traces are off; filled
     * in the static block at the end.
     */
    private static final Set<String> ROOT_TYPES = new HashSet<>(10);

    /**
     * Longer messages keep only their first 50000 characters; a 60000-character message loses its
     * last 10000.
     */
    private static final int MAX_MESSAGE_LENGTH  = 50000;

    private MessagePackage messagePackage;

    /**
     * 将span的消息写入当前消息包，未写入的父span先行写入；
     * 消息包条数或时长到达上限时保存
     */
    @Override
    public void write(EntityTraceSpanInfo span, String message, EntityTraceWriter.InfoLevel level) {
        if (!this.getConfig().isRealtime()) {
            return;
        }

        if (this.messagePackage == null) {
            this.messagePackage = new MessagePackage();
        }


        // 向上遍历span 及其父span 的消息当中， 查找 未写入的记录，并写入
        this.writeParentMessage(span.getParent());

        String printMessage = message;

        //消息内容若超过阈值则截断
        if(message.length() > MAX_MESSAGE_LENGTH){
            printMessage = message.substring(0, MAX_MESSAGE_LENGTH);
        }
        long currTime = System.currentTimeMillis();
        // A tagged span already has its own record. If that record is in the current package, its
        // text is replaced. Otherwise the package was flushed since, so the text goes into a new
        // child record with a fresh id, the span as parent, one level deeper and ".detail"
        // appended to the name.
        if (span.isWriteTag()) {
            MessagePackage.Message messageInfo = this.messagePackage.findMessage(span.getId());
            if (messageInfo == null) {
                // span已写入，但不在当前消息包中，作为明细子记录追加
                this.messagePackage.addMessage(
                        DBServiceHelper.genGlobalLongId(),
                        span.getId(),
                        currTime,
                        this.getSpanLevel(span) + 1,
                        span.getType(),
                        span.getName() + ".detail",
                        printMessage,
                        "");
            } else {
                messageInfo.setMsg(printMessage);
                String stackTrace = this.getStackTrace(span);
                if (StringUtils.isNotBlank(stackTrace)){
                    messageInfo.setTc(stackTrace);
                }

            }
        } else {
            this.messagePackage.addMessage(
                    span.getId(),
                    span.getPId(),
                    span.getStartTime(),
                    this.getSpanLevel(span),
                    span.getType(),
                    span.getName(),
                    printMessage,
                    this.getStackTrace(span));
            // Set after adding, so a later write for this span updates or appends instead of
            // creating a second main record.
            span.setWriteTag(true);
        }

        // Checked after every write; flushing here bounds memory when a root span is never closed.
        if (this.messagePackage.getMessages().size() >= MAX_MSG_ROWS ||
                (currTime - this.messagePackage.getCreateTime() ) >= MAX_TIME_SPAN
		) { // 条数或时长到达
            // 预防性，防止无法关闭导致的内存使用太多
            this.saveMessage();
        }
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        super.close(span);

        if (!this.getConfig().isRealtime()) {
            return;
        }

        // With no open package, an unwritten span has nothing to attach its cost to and is
        // skipped. A written span's record left with an earlier flushed package, so its cost goes
        // into a new package, keyed by span id.
        if (this.messagePackage == null) {    // 未记录的；已写入的 span 随已发送的包送出时，其 cost 记入新包
            if (!span.isWriteTag()) {
                return;
            }
            this.messagePackage = new MessagePackage();
        }


        // 使用 span id 附加 cost 时间
        MessagePackage.Message message = this.messagePackage.findMessage(span.getId());
        if (message != null) {
            message.setCt(span.getCost());
        } else {
            this.messagePackage.addCost(span.getId(), span.getCost());
        }

        // 本次 链 关闭完毕
        if (span.isRootSpan()) {
            this.saveMessage();
        }
    }

    /**
     * Recurses to the oldest unwritten ancestor first, so ancestors are added root-first and
     * before their children. The recursion stops at the first ancestor already tagged. Only a root
     * ancestor gets the trace id tag, in the stack field.
     */
    private void writeParentMessage(EntityTraceSpanInfo parent) {
        if (parent == null
                || parent.isWriteTag()) {
            return;
        }

        // 父亲层
        this.writeParentMessage(parent.getParent());

        String traceId = "";
        if (parent.isRootSpan()){
            traceId = TAG_TRACEID + RequestContext.get().getTraceId();
        }
        // parent 层
        this.messagePackage.addMessage(
                parent.getId(),
                parent.getPId(),
                parent.getStartTime(),
                this.getSpanLevel(parent),
                parent.getType(),
                parent.getName(),
                parent.buildSpanInfo(),
                traceId );
        parent.setWriteTag(true);
    }

    /**
     * The package reference is cleared after hand-off so the next write or close starts a new
     * package.
     */
    private void saveMessage() {
        MessageCacheWriter.put(this.messagePackage);
        this.messagePackage = null;
    }

    /**
     * When stack display is off by system parameter or by config, non-root spans get an empty
     * string and root spans of a type in ROOT_TYPES get only the trace id tag. Any other root
     * span, and every span when display is on, gets the full trace built below.
     */
    private String getStackTrace(EntityTraceSpanInfo span) {
        if (!SystemParamServiceHelper.isShowStackTrace() || !getConfig().isPrintStackTrace()) {
            if (!span.isRootSpan()) {
                return "";
            }

            if(ROOT_TYPES.contains(span.getType())){
                return TAG_TRACEID + RequestContext.get().getTraceId();
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(TAG_TRACEID).append(RequestContext.get().getTraceId()).append(" ").append(System.lineSeparator());
        int traceIdLength = sb.length();

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Frames run from the innermost call outward. Each frame from EntityTraceSpanImpl.java
        // resets the text to the header, so only frames outside the last such frame remain, and
        // the walk stops right after adding ActionFilter.doFilter. For frames getStackTrace,
        // write, EntityTraceSpanImpl, Caller.run, ActionFilter.doFilter, Servlet.service, the
        // result lists only Caller.run and ActionFilter.doFilter.
        for (int i = 0; i < trace.length; i++) {
            if (isEntityTraceSpan(trace[i])) { // 忽略 -- 实体 trace 类当中的 调用
                sb.setLength(traceIdLength);
            } else {
                sb.append(System.lineSeparator()).append("\tat ").append(trace[i]);
                if (isActionFilter(trace[i])){
                    break;
                }
            }
        }

        return sb.toString();
    }

    private boolean isEntityTraceSpan(StackTraceElement traceElement) {
        return StringUtils.equals(FILE_ENTITY_TRACE_SPANIMPL, traceElement.getFileName());
    }

    private boolean isActionFilter(StackTraceElement traceElement){
        return StringUtils.equals(traceElement.getFileName(), "ActionFilter.java")
                && StringUtils.equals(traceElement.getMethodName(), "doFilter");
    }

    /**
     * Counts the span itself plus each ancestor: a root span is level 1, its child 2 and a
     * grandchild 3.
     */
    private int getSpanLevel(EntityTraceSpanInfo span) {
        int level = 1;
        for (EntityTraceSpanInfo parent = span.getParent(); parent != null; parent = parent.getParent()) {
            level++;
        }
        return level;
    }

    static {
        // FormService is the only type added, so it is the only type getStackTrace reduces to the
        // bare trace id tag.
        ROOT_TYPES.add("FormService");
    }

}
