/*
 * Fills in the tree columns (long number, full name and level) of hierarchical base data on save
 * or submit, and rewrites the stored descendants whose paths depend on a changed node.
 * beginOperationTransaction takes the path delimiter from the entity's parent property. For the
 * save, submit and saveandnew keys it then calls processLeafNode, which compares each record with
 * its stored copy and sends it to processChange when the parent is unchanged, or to
 * processParentChanges when it moved. Both load descendants by long-number prefix in ascending
 * level, rebuild their values through id-keyed maps and save them. processCurrentNode then
 * computes each incoming record's own values from its parent.
 */
package kd.bos.business.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料-树级别长编码自动填充
 *
 *
 **/
public class BaseTreeLongNumberOp extends AbstractOperationServicePlugIn {

    private static final String LEVEL = "level";
    private static final String LONG_NUMBER = "longnumber";
    private static final String FULL_NAME = "fullname";
    private static final String NUMBER = "number";
    private static final String PARENT = "parent";
    private static final String NAME = "name";
    /**
     * Columns read for stored copies and descendant rows; parent is included so each row's parent
     * id can be looked up in the maps built while rewriting.
     */
    private static final String SELECT_FIELD = "id,longnumber,fullname,level,number,name,parent";

    /**
     * Asks for level, parent id, long number and full name to be loaded on the operation's
     * records, because the methods below read all of them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add(LEVEL);
        e.getFieldKeys().add("parent_id");
        e.getFieldKeys().add(LONG_NUMBER);
        e.getFieldKeys().add(FULL_NAME);
    }

    /**
     * Runs only for operations whose type is save or submit; the operation key checked further
     * down may also be saveandnew.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (null == operateMeta) {
            return;
        }

        String operateType = (String) operateMeta.get("type");
        if ((!StringUtils.isNotEmpty(operateType)) || (!operateType.equals("save") && !operateType.equals("submit"))) {
            return;
        }

        DynamicObject[] list = e.getDataEntities();
        // An empty batch has nothing to number, and list[0] below needs at least one record.
        if (list.length == 0) {
            return;
        }
        // Defaults to '.' and is replaced by the delimiter of the first ParentBasedataProp on the
        // entity type, so an entity without such a property joins paths with '.'.
        String longNumberDLM = ".";
        IDataEntityType dataEntityType = list[0].getDataEntityType();

        if (list.length > 0) {
            for (IDataEntityProperty dymProperty : dataEntityType.getProperties()) {
                if (dymProperty instanceof ParentBasedataProp) {
                    ParentBasedataProp parentProperty = (ParentBasedataProp) dymProperty;
                    longNumberDLM = parentProperty.getLongNumberDLM();
                    break;
                }
            }
        }

        // Descendants are rewritten first, from the parent's long number and the node's own number
        // rather than the node's long number, which processCurrentNode sets only afterwards.
        if ("submit".equals(e.getOperationKey()) || "save".equals(e.getOperationKey()) || "saveandnew".equals(e.getOperationKey())) {
            List<Object> pkList = Arrays.stream(list).map(item -> item.getPkValue()).collect(Collectors.toList());
            processLeafNode(list, pkList, dataEntityType.getName(), longNumberDLM);
        }

        // Runs for every save or submit type operation whatever its key, setting long number, full
        // name and level on each incoming record.
        processCurrentNode(list, longNumberDLM);

    }

    /**
     * Loads the stored copies of the incoming records by primary key and picks the rewrite per
     * record. A record whose parent is the same (both null, or equal primary keys) goes to
     * processChange. Any other combination, including a parent being set or cleared, goes to
     * processParentChanges. A record with no stored copy is skipped.
     */
    private void processLeafNode(DynamicObject[] list, List<Object> pkList, String entityNumber, String longNumberDLM) {
        Map<Object, DynamicObject> oldObjectList = BusinessDataServiceHelper.loadFromCache(entityNumber,
                SELECT_FIELD, new QFilter[]{new QFilter("id", "in", pkList)});
        for (DynamicObject dynamicObject : list) {
            DynamicObject oldObject = oldObjectList.get(dynamicObject.getPkValue());
            if (oldObject != null) {
                DynamicObject oldParent = oldObject.getDynamicObject(PARENT);
                DynamicObject currentParent = dynamicObject.getDynamicObject(PARENT);

                if (((currentParent == null) && (oldParent == null)) || (
                        (oldParent != null) && (currentParent != null) && (currentParent.getPkValue().equals(oldParent.getPkValue())))) {
                    processChange(oldObject, dynamicObject, longNumberDLM);
                } else {
                    processParentChanges(oldObject, dynamicObject, longNumberDLM);
                }
            }
        }
    }

    /**
     * Sets each record's long number, full name and level from its parent, but only for entity
     * types that have a parent property. The parent's long number comes from the loaded parent
     * reference, else from a record of the same batch whose id equals parent_id, else from the
     * database. If none is found, the record's own number becomes its long number. Example: parent
     * long number 01, delimiter '.', number 003 gives 01.003.
     */
    private void processCurrentNode(DynamicObject[] list, String longNumberDLM) {
        for (DynamicObject doj : list) {
            if (doj.getDataEntityType().getProperties().get(PARENT) != null) {
                String number = doj.getString(NUMBER);
                String name = doj.getString(NAME);
                int level = doj.getInt(LEVEL);
                Object parentId = doj.get("parent_id");
                // Full name and level come from the parent reference here, and are replaced only
                // when the long number has to be looked up elsewhere.
                String parentLongName = doj.getString("parent.fullname");
                int parentLevel = doj.getInt("parent.level");
                if (StringUtils.isNotBlank(number)) {
                    String parentLongNumber = doj.getString("parent.longnumber");
                    if (!StringUtils.isNotBlank(parentLongNumber)) {
                        // 从当前行查找
                        for (DynamicObject dynamicObject : list) {
                            // A parent saved in the same batch is used with its in-memory values,
                            // which are already recomputed only if that record comes earlier in
                            // the array.
                            if (dynamicObject.get("id").equals(parentId)) {
                                parentLongNumber = dynamicObject.getString(LONG_NUMBER);
                                parentLongName = dynamicObject.getString(FULL_NAME);
                                parentLevel = dynamicObject.getInt(LEVEL);
                                break;
                            }
                        }
                        if (StringUtils.isNotBlank(parentLongNumber)) {
                            // 当前行找到上级长编码
                            doj.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                        } else {
                            // 未找到上级长编码
                            if (parentId != null) {
                                // 查上级长编码
                                QFilter filter = new QFilter("id", "=", parentId);
                                // Falls back to a database query by parent id; the full name and
                                // level are taken from the same row, so all three values share one
                                // source.
                                DynamicObject tempDoj = ORM.create().queryOne(doj.getDataEntityType().getName(),
                                        SELECT_FIELD, new QFilter[]{filter});
                                if (tempDoj != null) {
                                    parentLongNumber = tempDoj.getString(LONG_NUMBER);
                                    parentLongName = tempDoj.getString(FULL_NAME);
                                    parentLevel = tempDoj.getInt(LEVEL);
                                    if (StringUtils.isNotBlank(parentLongNumber)) {
                                        // 数据库找到上级长编码
                                        doj.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                                    } else {
                                        // 数据库未找到上级长编码
                                        doj.set(LONG_NUMBER, number);
                                    }
                                } else {
                                    // 未找到上级编码
                                    doj.set(LONG_NUMBER, number);
                                }
                            } else {
                                // 无上级
                                doj.set(LONG_NUMBER, number);
                            }
                        }
                    } else {
                        // 树有了 只需要接上当前就行
                        doj.set(LONG_NUMBER, parentLongNumber + longNumberDLM + number);
                    }
                }
                // Full name is joined with the same delimiter as long number; without a parent
                // full name the record's name stands alone. Example: parent Asia, name Japan,
                // delimiter '.' gives Asia.Japan.
                if (StringUtils.isNotBlank(name)) {
                    if (StringUtils.isNotBlank(parentLongName)) {
                        doj.set(FULL_NAME, parentLongName + longNumberDLM + name);
                    } else {
                        doj.set(FULL_NAME, name);
                    }
                }
                // 级别
                if (parentLevel != 0) {
                    // A nonzero parent level puts the record one level below it (parent level 2
                    // gives 3); a zero parent level leaves the record's own level as it was.
                    doj.set(LEVEL, parentLevel + 1);
                } else {
                    doj.set(LEVEL, level);
                }
            }
        }
    }

    /**
     * Handles a record whose parent did not change. When its number or name changed, the record's
     * new long number and full name go into id-keyed maps and are then propagated to the stored
     * descendants. Example: node 01.02 renumbered to 05 under parent 01 maps to 01.05, and its
     * child 01.02.001 becomes 01.05.001. Levels are left alone because the depth is the same.
     */
    private void processChange(DynamicObject oldObject, DynamicObject data, String longNumberDLM) {
        String number = data.getString(NUMBER);
        String name = data.getString(NAME);

        // Descendant paths are built only from numbers and names, so when both are unchanged there
        // is nothing to propagate.
        if (StringUtils.equals(number, oldObject.getString(NUMBER))
                && StringUtils.equals(name, oldObject.getString(NAME))) {
            return;
        }

        Object id = data.getPkValue();
        Map<String, String> mapLongNumber = new HashMap<>(16);
        Map<String, String> mapFullName = new HashMap<>(16);
        DynamicObject parent = data.getDynamicObject(PARENT);
        // The parent reference's values are used instead of the record's own long number and full
        // name, which processCurrentNode recomputes only later.
        if (parent != null) {
            mapLongNumber.put(id.toString(), String.format("%s%s%s", parent.getString(LONG_NUMBER),
                    longNumberDLM, number));
            mapFullName.put(id.toString(), String.format("%s%s%s", parent.getString(FULL_NAME),
                    longNumberDLM, name));
        } else {
            mapLongNumber.put(id.toString(), number);
            mapFullName.put(id.toString(), name);
        }
        String oldLongNumber = oldObject.getString(LONG_NUMBER);
        // Matches stored rows whose long number starts with the old long number plus the
        // delimiter, excluding the record itself. Ascending level lets each parent's new value
        // enter the map before its children are reached.
        QFilter longFilter = new QFilter(LONG_NUMBER, "like", oldLongNumber + longNumberDLM + "%").and(new QFilter("id", "!=", id));
        DynamicObject[] dys = BusinessDataServiceHelper.load(data.getDataEntityType().getName(),
                SELECT_FIELD, new QFilter[]{longFilter}, "level asc");
        if (dys != null && dys.length > 0) {
            for (DynamicObject dynamicObject : dys) {
                String currentLongNumber = dynamicObject.getString(LONG_NUMBER);
                // A row whose long number has no delimiter ends the method without saving any row.
                if (currentLongNumber.indexOf(longNumberDLM) == -1) {
                    return;
                }

                DynamicObject oldParent = dynamicObject.getDynamicObject(PARENT);
                if (oldParent != null) {
                    // Only rows whose parent already has a new value in the map are rewritten, and
                    // each rewritten row is added so its own children chain from it.
                    if (mapLongNumber.get(oldParent.getString("id")) != null) {
                        String longNumber = mapLongNumber.get(oldParent.getString("id")) + longNumberDLM
                                + dynamicObject.getString(NUMBER);
                        dynamicObject.set(LONG_NUMBER, longNumber);
                        mapLongNumber.put(dynamicObject.getString("id"), longNumber);
                    }
                    // Full name is rewritten only when it already contains the delimiter, that is
                    // when it was stored as a path.
                    if (dynamicObject.getString(FULL_NAME).indexOf(longNumberDLM) != -1) {
                        if (mapFullName.get(oldParent.getString("id")) != null) {
                            String fullName = mapFullName.get(oldParent.getString("id")) + longNumberDLM
                                    + dynamicObject.getString(NAME);
                            dynamicObject.set(FULL_NAME, fullName);
                            mapFullName.put(dynamicObject.getString("id"), fullName);
                        }
                    }
                }
            }
            // All loaded descendants are saved in one call, changed or not.
            SaveServiceHelper.save(dys[0].getDataEntityType(), dys);
        }
    }

    /**
     * Handles a record whose parent changed, was set or was cleared, and rebuilds the long number,
     * full name and level of its stored descendants under the new position. The maps start with
     * the stored values and are overwritten as rows change, so in level order a child reads its
     * parent's new value. Example: node 02 moved under a parent with long number 09 at level 1
     * makes its child 001 become 09.02.001 at level 3.
     */
    private void processParentChanges(DynamicObject oldObject, DynamicObject currentObject, String longNumberDLM) {
        DynamicObject currentParent = currentObject.getDynamicObject(PARENT);
        String pLongNumber = oldObject.getString(LONG_NUMBER);
        QFilter longFilter = new QFilter(LONG_NUMBER, "like", pLongNumber + longNumberDLM + "%").and(new QFilter("id", "!=", currentObject.getPkValue()));
        DynamicObject[] dys = BusinessDataServiceHelper.load(currentObject.getDataEntityType().getName(), SELECT_FIELD,
                new QFilter[]{longFilter}, "level asc");
        if (dys != null && dys.length != 0) {

            // 只处理第一个下级的上级为当前节点的情况
            if (dys[0].getDynamicObject(PARENT) == null
                    || !currentObject.getString("id")
                        .equals(dys[0].getDynamicObject(PARENT).getString("id"))) {
                return;
            }

            // map<id, longnumber>
            Map<String, String> mapLongNumber = new HashMap<>(dys.length);
            // map<id, fullname>
            Map<String, String> mapFullName = new HashMap<>(dys.length);
            // map<id, level>
            Map<String, Integer> mapLevel = new HashMap<>(dys.length);
            for (DynamicObject dynamicObject : dys) {
                // 校验，当把当前当其某个子节点上时 不允许执行该种操作
                if (currentParent != null) {
                    // Putting a node under one of its own descendants would turn the tree into a
                    // cycle, so it is rejected before any row is changed.
                    if (currentParent.getPkValue().toString().equals(dynamicObject.getPkValue().toString())) {
                        throw new KDBizException(ResManager.loadKDString("不能选择下级节点作为上级！", "BaseTreeLongNumberOp_1", "bos-business-opplugin", new Object[0]));
                    }
                }

                mapLongNumber.put(dynamicObject.getString("id"), dynamicObject.getString(LONG_NUMBER));
                mapFullName.put(dynamicObject.getString("id"), dynamicObject.getString(FULL_NAME));
                mapLevel.put(dynamicObject.getString("id"), dynamicObject.getInt(LEVEL));
            }
            for (DynamicObject dynamicObject : dys) {
                String longNumber;
                String fullName;
                int level;
                DynamicObject oldParent = (DynamicObject) dynamicObject.get(PARENT);
                // A parent found in the map is itself a descendant, so the path chains from its
                // possibly updated value. Otherwise the row is a direct child of the moved node,
                // which the query excludes and which is never in the map.
                if ((oldParent != null) && (mapLongNumber.get(oldParent.getString("id")) != null)) {
                    longNumber = mapLongNumber.get(oldParent.getString("id")) + longNumberDLM
                            + dynamicObject.getString(NUMBER);
                    fullName = mapFullName.get(oldParent.getString("id")) + longNumberDLM + dynamicObject.getString(NAME);

                    level = mapLevel.get(oldParent.getString("id")) + 1;
                } else {
                    if (currentParent != null) {
                        longNumber = currentParent.getString(LONG_NUMBER) + longNumberDLM + currentObject.getString(NUMBER)
                                + longNumberDLM + dynamicObject.getString(NUMBER);
                        fullName = currentParent.getString(FULL_NAME) + longNumberDLM + currentObject.getString(NAME)
                                + longNumberDLM + dynamicObject.getString(NAME);
                        // The node's new level is the new parent's level plus 1, so its child's
                        // is the parent's plus 2.
                        level = currentParent.getInt(LEVEL) + 2;
                    } else {
                        // With no new parent the moved node becomes a root and its number starts
                        // the path: number 02 and child 001 give 02.001.
                        longNumber = currentObject.getString(NUMBER) + longNumberDLM + dynamicObject.getString(NUMBER);
                        fullName = currentObject.getString(NAME) + longNumberDLM + dynamicObject.getString(NAME);
                        level = currentObject.getInt(LEVEL) + 1;
                    }
                }
                // Level is written only together with a changed long number or full name;
                // unchanged rows keep their stored values and map entries.
                if ((!longNumber.equals(dynamicObject.getString(LONG_NUMBER)))
                        || (!fullName.equals(dynamicObject.getString(FULL_NAME)))) {
                    dynamicObject.set(LONG_NUMBER, longNumber);
                    dynamicObject.set(FULL_NAME, fullName);
                    dynamicObject.set(LEVEL, level);
                    mapLongNumber.put(dynamicObject.getString("id"), longNumber);
                    mapFullName.put(dynamicObject.getString("id"), fullName);
                    mapLevel.put(dynamicObject.getString("id"), level);
                }
            }
            // Every loaded descendant is saved in one call, including rows that did not change.
            SaveServiceHelper.save(dys[0].getDataEntityType(), dys);
        }
    }

}
