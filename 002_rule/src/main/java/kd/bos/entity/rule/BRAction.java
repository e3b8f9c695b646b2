package kd.bos.entity.rule;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 业务规则动作基类
 */
public abstract class BRAction {

    public abstract void execute(BRExecuteContext executeContext);

    /**
     * Receives the action's parameter map from the rule; actions that take parameters override it.
     */
    public void setParameter(Map<String, Object> action) {
    }

    /**
     * 判断字段是否都是单据头字段：空集合为真，分录、子分录或未知字段为假
     *
     * @param model
     * @param fields
     * @return
     */
    protected boolean isOnlyFromHead(IDataModel model, Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return true;
        }
        for (String field : fields) {
            IDataEntityProperty property = model.getProperty(field);
            if (property == null || property.getParent() != model.getDataEntityType()) {
                return false;
            }
        }
        return true;
    }
}
