/*
 * Holds the trace message rows of one package in send order, together with an index by id and an
 * ordered map from span id to cost. addMessage both appends to the list and indexes the row, so
 * findMessage sees every added row; a second row with the same id replaces the index entry, but
 * both rows stay in the list. A Message keeps its id, parent id, time, level, type and name fixed,
 * while msg, tc and ct can be set after creation.
 */
package kd.bos.entity.trace.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A package of trace message rows, sent as one. It also carries the costs of spans whose rows
 * went out with an earlier package.
 */
public class MessagePackage {

    /**
     * The wall-clock time in ms at which the package was constructed.
     */
    private final long createTime = System.currentTimeMillis();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Keyed by row id for findMessage; holds the last row added for each id.
     */
    private final Map<Long, Message> messageMap = new HashMap<>();
    /**
     * Insertion order is kept, and adding an id again replaces its cost without moving it.
     */
    private final Map<Long, Long> costs = new LinkedHashMap<>();

    public long getCreateTime() {
        return createTime;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public Map<Long, Long> getCosts() {
        return costs;
    }

    /**
     * Builds the row from the arguments and records it in both collections.
     */
    public void addMessage(long id, long pid, long time, int level, String type, String name, String msg, String tc) {
        Message message = new Message(id, pid, time, level, type, name, msg, tc);
        messages.add(message);
        messageMap.put(id, message);
    }

    /**
     * Returns null for an id that was never added.
     */
    public Message findMessage(long id) {
        return messageMap.get(id);
    }

    public void addCost(long id, long cost) {
        costs.put(id, cost);
    }

    public static class Message {
        private final long id;
        private final long pid;
        private final long time;
        private final int level;
        private final String type;
        private final String name;
        private String msg;
        private String tc;
        /**
         * Zero until setCt is called; TraceTest expects it to equal the span's cost.
         */
        private long ct;

        public Message(long id, long pid, long time, int level, String type, String name, String msg, String tc) {
            this.id = id;
            this.pid = pid;
            this.time = time;
            this.level = level;
            this.type = type;
            this.name = name;
            this.msg = msg;
            this.tc = tc;
        }

        public long getId() {
            return id;
        }

        public long getPid() {
            return pid;
        }

        public long getTime() {
            return time;
        }

        public int getLevel() {
            return level;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getTc() {
            return tc;
        }

        public void setTc(String tc) {
            this.tc = tc;
        }

        public long getCt() {
            return ct;
        }

        public void setCt(long ct) {
            this.ct = ct;
        }
    }
}
