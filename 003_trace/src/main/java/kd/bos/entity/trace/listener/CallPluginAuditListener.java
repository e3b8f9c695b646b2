package kd.bos.entity.trace.listener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;

/**
 * 插件性能审计监听器。<br>
 * The tracer reports a plug-in method call as a span of type "plugin", named after the method,
 * with the plug-in class under the tag "class". When such a span closes after more than the time
 * limit, a report goes through the writer manager. Parameter: {"timeout":100} (ms).
 */
public class CallPluginAuditListener implements EntityTraceListener, IListenerParamCheck {

    public static final String SPAN_TYPE_PLUGIN = "plugin";
    public static final String TAG_CLASS = "class";
    private static final String KEY_TIMEOUT = "timeout";

    private WriterManager writerManager;
    /**
     * The time limit in ms; null while no usable parameter is set, so nothing is reported.
     */
    private Long timeout;

    @Override
    public void setWriterManager(WriterManager writerManager) {
        this.writerManager = writerManager;
    }

    @Override
    public void setConfig(EntityTraceConfig config) {

    }

    @Override
    public void setParam(ListenSchemeParam param) {
        timeout = param == null ? null : parseTimeout(param.getParam());
    }

    @Override
    public Set<String> getListenTypes() {
        return Collections.singleton(SPAN_TYPE_PLUGIN);
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        if (writerManager == null || timeout == null || !SPAN_TYPE_PLUGIN.equals(span.getType())
                || span.getCost() <= timeout) {
            return;
        }
        StringBuilder sBuilder = new StringBuilder("插件调用超时：");
        sBuilder.append(span.getTags().get(TAG_CLASS)).append('.').append(span.getName()).append("()");
        sBuilder.append(" cost ").append(span.getCost()).append(" ms > ").append(timeout).append(" ms");
        for (Map.Entry<String, String> entry : span.getTags().entrySet()) {
            sBuilder.append(System.lineSeparator()).append("    ").append(entry.getKey()).append(": \"")
                    .append(entry.getValue()).append('"');
        }
        writerManager.write(span, sBuilder.toString(), EntityTraceWriter.InfoLevel.NORMAL);
    }

    @Override
    public boolean checkListenerParamValid(String param) {
        return parseTimeout(param) != null;
    }

    /**
     * The parameter must be a JSON object whose "timeout" is a positive whole number; otherwise
     * null.
     */
    private static Long parseTimeout(String param) {
        try {
            Object json = JSON.parse(param);
            if (!(json instanceof JSONObject)) {
                return null;
            }
            Object value = ((JSONObject) json).get(KEY_TIMEOUT);
            if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() <= 0) {
                return null;
            }
            return ((Number) value).longValue();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
