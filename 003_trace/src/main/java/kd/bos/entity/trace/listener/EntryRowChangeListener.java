/*
 * Reports added and deleted entry rows for a configured set of entities. setParam turns the JSON
 * parameter into the watched set through parseEntities, the same check that
 * checkListenerParamValid applies. For each closed span passed to close, only an "entryrow" span
 * of a watched entity whose action is add or delete produces one NORMAL line through the writer
 * manager. Without a writer manager or a valid parameter, nothing is written.
 */
package kd.bos.entity.trace.listener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.dataentity.trace.EntityTraceWriter;
import kd.bos.dataentity.trace.ListenSchemeParam;
import kd.bos.dataentity.trace.WriterManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 分录行增删监听器。<br>
 * The tracer reports an entry row change as a span of type "entryrow" with the tags entity, entry,
 * action ("add" or "delete") and row. When such a span of a watched entity closes, one line goes
 * through the writer manager. Parameter: {"entities":["bill1",...]}.
 */
public class EntryRowChangeListener implements EntityTraceListener, IListenerParamCheck {

    public static final String SPAN_TYPE_ENTRYROW = "entryrow";
    public static final String TAG_ENTITY = "entity";
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_ACTION = "action";
    public static final String TAG_ROW = "row";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_DELETE = "delete";
    private static final String KEY_ENTITIES = "entities";

    private WriterManager writerManager;
    /**
     * Starts empty, so no span matches before setParam is called.
     */
    private Set<String> entities = Collections.emptySet();

    @Override
    public void setWriterManager(WriterManager writerManager) {
        this.writerManager = writerManager;
    }

    @Override
    public void setConfig(EntityTraceConfig config) {

    }

    /**
     * An absent or unusable parameter leaves no entity watched.
     */
    @Override
    public void setParam(ListenSchemeParam param) {
        Set<String> watched = param == null ? null : parseEntities(param.getParam());
        // An invalid parameter replaces any earlier watched set with an empty one instead of
        // keeping it.
        entities = watched == null ? Collections.emptySet() : watched;
    }

    @Override
    public Set<String> getListenTypes() {
        return Collections.singleton(SPAN_TYPE_ENTRYROW);
    }

    @Override
    public void close(EntityTraceSpanInfo span) {
        // Spans of other types are ignored here as well, whatever getListenTypes returns.
        if (writerManager == null || !SPAN_TYPE_ENTRYROW.equals(span.getType())) {
            return;
        }
        String entity = span.getTags().get(TAG_ENTITY);
        String action = span.getTags().get(TAG_ACTION);
        // A missing entity tag is never in the set; actions other than "add" and "delete" are
        // dropped.
        if (!entities.contains(entity) || !(ACTION_ADD.equals(action) || ACTION_DELETE.equals(action))) {
            return;
        }
        // Entity "bill1", entry "entry", action "add" and row "3" give "分录行新增：bill1.entry row 3".
        StringBuilder sBuilder = new StringBuilder(ACTION_ADD.equals(action) ? "分录行新增：" : "分录行删除：");
        sBuilder.append(entity).append('.').append(span.getTags().get(TAG_ENTRY));
        String row = span.getTags().get(TAG_ROW);
        // When the row tag is blank or missing, the " row" part is left out.
        if (StringUtils.isNotBlank(row)) {
            sBuilder.append(" row ").append(row);
        }
        writerManager.write(span, sBuilder.toString(), EntityTraceWriter.InfoLevel.NORMAL);
    }

    @Override
    public boolean checkListenerParamValid(String param) {
        return parseEntities(param) != null;
    }

    /**
     * The parameter must be a JSON object whose "entities" is a non-empty array of non-blank
     * strings; otherwise null.
     */
    private static Set<String> parseEntities(String param) {
        try {
            Object json = JSON.parse(param);
            // Text that is not a JSON object, or an "entities" value that is not an array such as
            // {"entities":"bill1"}, is rejected.
            if (!(json instanceof JSONObject) || !(((JSONObject) json).get(KEY_ENTITIES) instanceof JSONArray)) {
                return null;
            }
            JSONArray array = ((JSONObject) json).getJSONArray(KEY_ENTITIES);
            Set<String> watched = new HashSet<>(array.size());
            for (Object item : array) {
                // One non-string or blank item rejects the whole parameter, so ["bill1", ""] gives
                // null.
                if (!(item instanceof String) || StringUtils.isBlank(item)) {
                    return null;
                }
                watched.add((String) item);
            }
            // Duplicate names collapse in the set, and an empty array such as {"entities":[]}
            // gives null.
            return watched.isEmpty() ? null : watched;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
