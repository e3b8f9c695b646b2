/*
 * Fills delegate organization fields when a source organization field is involved in a rule run.
 * Delegate fields are those OrgProp fields whose first org relation item has a number equal to the
 * configured source key. For each affected row, setDelegateOrgValue picks target rows from where
 * the delegate and source fields sit (header, entry, subentry) and asks the model's default-value
 * provider for the value. All writes are collected first and then applied through model.setValue.
 * Lookup and update run inside tracer spans only when realtime tracing is on.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 联动更新代理组织：按组织关联配置的第一项匹配源组织字段
 */
public class UpdateOrgDelegateAction extends BRAction {
    /**
     * Shared by all instances; used only to note a missing source key.
     */
    private static final Log log = LogFactory.getLog(UpdateOrgDelegateAction.class);

    /**
     * A missing or null "orgField" entry keeps the previous value, which starts as null and makes
     * execute return early.
     */
    public void setParameter(Map<String, Object> param) {
        if (param.get("orgField") != null) {
            orgField = (String) param.get("orgField");
        }
    }

    /**
     * Key of the source organization field; it is both matched against relation numbers and looked
     * up in the entity's fields.
     */
    private String orgField;
    //是否覆盖已有的代理组织值，默认是不覆盖
    private boolean overrideVal = false;

    /**
     * Exits without doing anything when no source key is configured, when there are no rows, or
     * when no delegate field is linked.
     */
    @Override
    public void execute(BRExecuteContext executeContext) {
        // Set on every run before the early returns: only a FieldChanged run overwrites existing
        // values, so a later run of the same instance fills empty ones only.
        overrideVal = executeContext._raiseEventTypeFlag == RaiseEventType.FieldChanged;
        if (StringUtils.isEmpty(orgField)) {
            log.info("orgField 为空");
            return;
        }
        if (executeContext.getDataEntities() == null || executeContext.getDataEntities().isEmpty()) {
            return;
        }
        List<OrgProp> delegateOrgs = getDelegateOrgsWithSpan(executeContext.getModel().getDataEntityType(), orgField);
        if (delegateOrgs == null || delegateOrgs.isEmpty()) {
            return;
        }
        updateDelegateWithSpan(executeContext, delegateOrgs);
    }

    /**
     * 更新代理组织，实时追踪时记录追踪区间
     *
     * @param executeContext
     * @param delegateOrgs
     */
    private void updateDelegateWithSpan(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        // The span is closed by try-with-resources even if the update throws.
        if (!EntityTracer.isRealtime()) {
            updateDelegate(executeContext, delegateOrgs);
            return;
        }
        try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(), "updateDelegate", EntityTraceHint.getHintDisLinkAPM())) {
            updateDelegate(executeContext, delegateOrgs);
        }
    }

    private void updateDelegate(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        IDataModel model = executeContext.getModel();
        // Looked up in the whole entity's field map, so the source may live in the header, an
        // entry or a subentry.
        IDataEntityProperty srcProp = model.getDataEntityType().getAllFields().get(orgField);
        if (srcProp == null) {
            return;
        }
        int currentParentRowIndex = -1;
        // For a subentry source, the grandparent is the entry that owns the subentry; only rows
        // under that entry's current row are processed.
        if (srcProp.getParent() instanceof SubEntryType) {
            //先定位到当前的分录行
            currentParentRowIndex = model.getEntryCurrentRowIndex(srcProp.getParent().getParent().getName());
        }
        List<RowDataEntity> dataEntities = executeContext.getDataEntities();
        ChangeData[] changeDatas = new ChangeData[dataEntities.size()];
        for (int i = 0; i < dataEntities.size(); i++) {
            RowDataEntity rowDataEntity = dataEntities.get(i);
            // Old and new values are null; the ChangeData only carries the row position and entity
            // for the provider.
            changeDatas[i] = new ChangeData(rowDataEntity.getRowIndex(), rowDataEntity.getDataEntity(), null, null);
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        for (ChangeData changeData : changeDatas) {
            // With a header or entry source the index stays -1 and every row passes; e.g. current
            // entry row 2 skips subentry rows whose parent row is 0.
            if (currentParentRowIndex < 0 || currentParentRowIndex == changeData.getParentRowIndex()) {
                List<FourTuple> tempList = setDelegateOrgValue(delegateOrgs, model, srcProp, changeData);
                if (!CollectionUtils.isEmpty(tempList)) {
                    valueList.addAll(tempList);
                }
            }
        }
        if (!CollectionUtils.isEmpty(valueList)) {
            // All values are computed before any write, so each emptiness check sees the state
            // before this action's writes; the task limit is sized to the number of pending
            // writes.
            RuleContainer<FormRuleExecuteContext> ruleContainer = (RuleContainer) model.getService(RuleContainer.class);
            ruleContainer.setMaxTaskCount(valueList.size());
            for (FourTuple tuple : valueList) {
                // Tuple order is field key, value, row index, parent row index.
                model.setValue((String) tuple.item1, tuple.item2, (int) tuple.item3, (int) tuple.item4);
            }
        }
    }

    /**
     * 设置代理组织值到列表
     *
     * @param delegateOrgs
     * @param model
     * @param srcProp
     * @param changeData
     * @return
     */
    private List<FourTuple> setDelegateOrgValue(List<OrgProp> delegateOrgs, IDataModel model, IDataEntityProperty srcProp, ChangeData changeData) {
        // Without a default-value provider nothing can be computed, and null is returned; the
        // caller treats that like an empty list.
        IDefValueProvider defValueProvider = (IDefValueProvider) model.getService(IDefValueProvider.class);
        if (defValueProvider == null) {
            return null;
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        for (int i = 0; i < delegateOrgs.size(); i++) {
            OrgProp delegateOrg = delegateOrgs.get(i);
            // Subentry checks come before entry checks, and entry checks before header checks, so
            // the most specific matching branch wins. Parent combinations not listed add nothing.
            if (delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof SubEntryType) {
                if (isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if (defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, changeData.getRowIndex(), changeData.getParentRowIndex()));
                    }
                }
            } else if (delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof EntryType) {
                // A source in the entry fans out to every subentry row of the delegate.
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                Object defOrgValue = null;
                for (int index = 0; index < count; index++) {
                    if (isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        if (defOrgValue == null) {
                            // Fetched lazily once and reused for all rows: with 3 rows and row 0
                            // filled (no override), rows 1 and 2 get the same value from one
                            // provider call. A null value ends the loop.
                            defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                            if (defOrgValue == null) {
                                break;
                            }
                        }
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, index, changeData.getParentRowIndex()));
                    }
                }
            } else if (delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntryType) {
                // Same-level entry fields update only the changed row.
                if (isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if (defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, changeData.getRowIndex(), changeData.getParentRowIndex()));
                    }
                }
            } else if (delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntityType) {
                Object defOrgValue = null;
                // A header source fans out to every row of the delegate's entry, with the same
                // one-time fetch as the subentry case.
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                for (int index = 0; index < count; index++) {
                    if (isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        if (defOrgValue == null) {
                            defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                            if (defOrgValue == null) {
                                break;
                            }
                        }
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, index, changeData.getParentRowIndex()));
                    }
                }
            } else if (delegateOrg.getParent() instanceof EntityType && srcProp.getParent() instanceof EntityType) {
                // Header fields use -1 for both indexes.
                if (isOverrideVal(model, delegateOrg.getName(), -1, -1)) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if (defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, -1, -1));
                    }
                }
            }
        }
        return valueList;
    }


    /**
     * 获取包含代理组织信息
     *
     * @param dataEntityType
     * @param orgName
     * @return
     */
    private List<OrgProp> getDelegateOrgsWithSpan(MainEntityType dataEntityType, String orgName) {
        if (!EntityTracer.isRealtime()) {
            return getDelegateOrgs(dataEntityType, orgName);
        }
        try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(), "getDelegateOrgs", EntityTraceHint.getHintDisLinkAPM())) {
            return getDelegateOrgs(dataEntityType, orgName);
        }
    }

    /**
     * 获取包含代理组织信息
     *
     * @param dataEntityType
     * @param orgName
     * @return
     */
    private List<OrgProp> getDelegateOrgs(MainEntityType dataEntityType, String orgName) {
        // Never returns null; an entity with no linked OrgProp gives an empty list.
        List<OrgProp> delegateOrgs = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propMap : allFields.entrySet()) {
            IDataEntityProperty prop = propMap.getValue();
            if (prop instanceof OrgProp) {
                List<OrgRelationItem> orgRelation = ((OrgProp) prop).getOrgRelation();
                // Fields without relations cannot be delegates and are skipped.
                if (orgRelation == null || orgRelation.isEmpty()) {
                    continue;
                }
                // Only the first relation item decides; later items are not checked.
                OrgRelationItemOrg org = orgRelation.get(0).getOrg();
                if (orgName.equals(org.getNumber())) {
                    delegateOrgs.add((OrgProp) prop);
                }
            }
        }
        return delegateOrgs;
    }

    /**
     * 判断是否需要设置代理组织值：允许覆盖或当前值为空
     *
     * @param model
     * @param propName
     * @param index
     * @param parentRowIndex
     * @return
     */
    private boolean isOverrideVal(IDataModel model, String propName, int index, int parentRowIndex) {
        // Returns true when the current run allows overwriting or the slot is empty, so a
        // non-FieldChanged run fills empty slots only.
        Object value = model.getValue(propName, index, parentRowIndex);
        if (!overrideVal && value != null) {
            return false;
        }
        return true;
    }
}
