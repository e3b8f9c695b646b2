// Stand-in for the platform: runs a form's business rules whose trigger fields name a changed field, and each once at the start.
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.datamodel.RowDataEntity;

public class RuleContainer<T extends BRExecuteContext> {
    private final List<JSONObject> rules = new ArrayList<>();
    private int maxTaskCount;

    public RuleContainer(JSONArray rules) {
        for (Object rule : rules) {
            this.rules.add((JSONObject) rule);
        }
    }

    public void setMaxTaskCount(int maxTaskCount) {
        this.maxTaskCount = maxTaskCount;
    }

    public int getMaxTaskCount() {
        return maxTaskCount;
    }

    // Runs the rules that name the field, each action new with its parameter map.
    public void raise(String field, Function<RowDataEntity[], T> context, RowDataEntity... rows) {
        for (JSONObject rule : rules) {
            if (rule.getJSONArray("fields").contains(field)) {
                run(rule, context.apply(rows));
            }
        }
    }

    // Runs each rule once on the rows of its first trigger field, as when the data is created or
    // loaded; a rule of an entry without rows does not run.
    public void raiseAll(Function<String, RowDataEntity[]> rowsOf, Function<RowDataEntity[], T> context) {
        for (JSONObject rule : rules) {
            RowDataEntity[] rows = rowsOf.apply(rule.getJSONArray("fields").getString(0));
            if (rows.length > 0) {
                run(rule, context.apply(rows));
            }
        }
    }

    private static void run(JSONObject rule, BRExecuteContext context) {
        try {
            BRAction action = (BRAction) TypesContainer.createInstance(rule.getString("action"));
            action.setParameter(toParameter(rule.getJSONObject("params")));
            action.execute(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // JSON arrays become sets, the form the actions read their field lists in.
    private static Map<String, Object> toParameter(JSONObject params) {
        JSONObject map = new JSONObject();
        if (params != null) {
            params.forEach((k, v) -> map.put(k, v instanceof JSONArray ? new LinkedHashSet<>((Collection<?>) v) : v));
        }
        return map;
    }
}
