// Stand-in for the platform: a span on the thread's span stack; its parent is the span open when it was created.
package kd.bos.dataentity.trace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class EntityTraceSpanImpl implements EntityTraceSpan {
    private static final AtomicLong IDS = new AtomicLong();
    private static final ThreadLocal<Deque<EntityTraceSpanImpl>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final long id = IDS.incrementAndGet();
    private final EntityTraceSpanImpl parent;
    private final String type;
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, Object> localeTags = new LinkedHashMap<>();
    private long cost;
    private boolean writeTag;
    private boolean closed;

    private EntityTraceSpanImpl(EntityTraceSpanImpl parent, String type, String name) {
        this.parent = parent;
        this.type = type;
        this.name = name;
    }

    static EntityTraceSpanImpl open(String type, String name) {
        Deque<EntityTraceSpanImpl> stack = STACK.get();
        EntityTraceSpanImpl span = new EntityTraceSpanImpl(stack.peek(), type, name);
        stack.push(span);
        return span;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        cost = System.currentTimeMillis() - startTime;
        STACK.get().remove(this);
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        localeTags.put(key, value);
    }

    public long getId() {
        return id;
    }

    public long getPId() {
        return parent == null ? 0L : parent.id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public EntityTraceSpanInfo getParent() {
        return parent;
    }

    public boolean isRootSpan() {
        return parent == null;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCost() {
        return cost;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Object> getLocaleTags() {
        return localeTags;
    }

    public boolean isWriteTag() {
        return writeTag;
    }

    public void setWriteTag(boolean writeTag) {
        this.writeTag = writeTag;
    }

    public String buildSpanInfo() {
        StringBuilder sb = new StringBuilder(type).append('.').append(name).append("()");
        tags.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        localeTags.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        return sb.toString();
    }
}
