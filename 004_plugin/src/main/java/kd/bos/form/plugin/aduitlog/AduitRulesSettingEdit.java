/*
 * Configures which fields of a chosen bill or base-data entity an audit rule monitors. Picking an
 * entity in the bizobj F7, or opening the form with a nodeId custom parameter, calls
 * setComboItems. It lists the entity's eligible fields as options of the modifyfields combo and
 * rewrites the stored selection so it keeps only entries that are still eligible. The private
 * helpers repeat the exclusion and text-length checks, so an option's value and the key taken back
 * out of a saved selection describe the same field. Before an operation runs, the number of
 * selected fields is capped at 20 unless Elastic is enabled for the current tenant and account.
 */
package kd.bos.form.plugin.aduitlog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.RequestContextInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.AduitLogParameterUtil;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.orm.query.QFilter;

public class AduitRulesSettingEdit extends AbstractFormPlugin{

    /**
     * Key of the combo field that holds the selected fields as one string: a leading comma, then
     * each option value followed by a comma.
     */
    private static final String MODIFYFIELDS = "modifyfields";
    /**
     * Key of the base-data field that chooses the monitored entity; registerListener limits its F7
     * list.
     */
    private static final String BIZOBJ = "bizobj";

    /**
     * Reacts only to changes of bizobj. A new entity rebuilds the combo options from its metadata
     * and reconciles the current selection; clearing the entity only empties the selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(BIZOBJ.equalsIgnoreCase(name)){
            // Only the first change-set entry is read; its new value is the selected base-data
            // object or null.
            DynamicObject bizObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(bizObj != null) {
                // The entity id is the object's number, read through the property that its
                // BasedataEntityType names as the number property, and it is used as the key into
                // EntityMetadataCache.
                String entityId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
                setComboItems(entityId);
                this.getView().setVisible(true,MODIFYFIELDS);
            } else {
                this.getModel().setValue(MODIFYFIELDS, null);
            }
        }


    }

    /**
     * Runs after data binding: a nodeId custom parameter preselects the entity, then options are
     * built for whatever entity the model now holds.
     */
    @Override
    public void afterBindData(EventObject e) {
        Object nodeId = this.getView().getFormShowParameter().getShowParameter().getCustomParam("nodeId");
        if (nodeId != null) {
            this.getModel().setValue(BIZOBJ, nodeId);
        }

        DynamicObject monitoringobject = (DynamicObject) this.getModel().getValue(BIZOBJ);
        if(monitoringobject != null){
            String entityId = monitoringobject.getString(((BasedataEntityType) monitoringobject.getDataEntityType()).getNumberProperty());
            setComboItems(entityId);
            // setComboItems writes modifyfields through the model, so the bizChanged flag is reset
            // afterwards; otherwise the freshly opened data would be marked as changed.
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(false);
        }
    }

    /**
     * Builds the combo options for the entity's fields and trims the stored selection. Example: a
     * saved ',Name(name),Entry.Qty(billentry.qty),' yields the keys name and billentry.qty; if qty
     * has since become excluded, the value written back is ',Name(name),'. Kept entries follow
     * metadata order, not their saved order.
     */
    private void setComboItems(String entityId){

        // Upper bound on a TextProp's max length; longer text fields get no option and drop out of
        // the selection.
        int fieldMaxLength = AduitLogParameterUtil.getMonitoringFieldMaxLength();
        ComboEdit monitoringfields = this.getControl(MODIFYFIELDS);

        List<String> modifyFieldsList = new ArrayList<>(10);
        String modifyFields = (String) this.getModel().getValue(MODIFYFIELDS);
        if(modifyFields != null){
            String[] modifyFieldsArr = modifyFields.split(",");
            // Starts at index 1 because the stored string begins with a comma, so element 0 is
            // empty; split also drops the trailing empty element.
            for(int i=1;i<modifyFieldsArr.length;i++){
                // Keeps the text between the last '(' and the final character, which is the
                // closing parenthesis; for example, 'Entry.Qty(billentry.qty)' gives
                // 'billentry.qty'.
                modifyFieldsList.add(modifyFieldsArr[i].substring(modifyFieldsArr[i].lastIndexOf("(")+1, modifyFieldsArr[i].length()-1));
            }
        }

        // getAllFields also returns entry fields; the helpers use each field's parent type to
        // prefix its name and key.
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityId).getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> it = allFields.entrySet().iterator();
        List<ComboItem> list = new ArrayList<>(10);

        StringBuilder newModifyFields = new StringBuilder();
        newModifyFields.append(",");

        while(it.hasNext()){

            Map.Entry<String, IDataEntityProperty> data = it.next();
            String key = data.getKey();

            setComboItemsValue(key, data, list, fieldMaxLength);

            // Matching is by key, so a saved entry survives a change of caption; its value is
            // rebuilt from current metadata.
            if(modifyFieldsList.contains(getModifyFieldsKey(key, data, fieldMaxLength))){
                String modifyFieldsValue = getModifyFieldsValue(key, data, fieldMaxLength);
                newModifyFields.append(modifyFieldsValue);
                newModifyFields.append(",");
            }

        }
        monitoringfields.setComboItems(list);

        // If the builder still holds only the seed comma, nothing matched, and the field is set to
        // null instead of a lone comma.
        if(",".equals(newModifyFields.toString())){
            this.getModel().setValue(MODIFYFIELDS, null);
        }else {
            // The builder itself is passed as the value; it carries a trailing comma after the
            // last entry.
            this.getModel().setValue(MODIFYFIELDS, newModifyFields);
        }
    }

    /**
     * Limits the F7 list to entities whose modeltype is BillFormModel or BaseFormModel.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit monitoringobjectF7 = this.getControl(BIZOBJ);
        monitoringobjectF7.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.addCustomQFilter(
                new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"})));
        super.registerListener(e);
    }

    /**
     * 不显示大文本、图片、附件、链接、隐私或加密以及被隐藏的属性，
     * 且只显示文本类型长度不超过指定长度的字段
     *
     * @param key
     * @param data
     * @param list
     * @param maxLength
     */
    private void setComboItemsValue(String key, Map.Entry<String, IDataEntityProperty> data, List<ComboItem> list, int maxLength) {

        IDataEntityProperty value = data.getValue();
        IDataEntityType parent = value.getParent();

        // Entry fields are captioned with their entry's display name as a prefix; a blank entry
        // caption falls back to a localized default label.
        String parentKey = parent.getName();
        String parentName = parent.getDisplayName().toString();
        if (StringUtils.isBlank(parentName)) {
            parentName = ResManager.loadKDString("单据体", "AduitRulesSettingEdit_1",
                    "bos-form-business", new Object[0]);
        }

        // Header options keep this LocaleString as their caption, while entry options flatten it
        // into a concatenated string.
        LocaleString name = value.getDisplayName();

        // 排除图片、附件、大文本、链接类型字段
        if(value instanceof IPictureProp || value instanceof IAttachmentProp || value instanceof LargeTextProp || parent instanceof LinkEntryType){
            return;
        }

        // 排除显示被隐藏的内容 (alias为空，表示隐藏)
        if (StringUtils.isEmpty(value.getAlias())) {
            return;
        }

        // 排除隐私或加密的字段
        if(value instanceof ISimpleProperty){
            // Either a nonzero privacy type or the encrypt flag is enough to hide the field.
            if(((ISimpleProperty)value).getPrivacyType() != 0 || ((ISimpleProperty)value).isEncrypt()){
                return;
            }
        }

        // 分录字段格式："单据体.单据日期(billentry.billdate)"
        if(parent instanceof EntryType) {
            //排除文本长度超过指定长度的字段
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                // The comparison is inclusive, so a text field whose max length equals the limit
                // is still listed.
                if(textMaxLength <= maxLength){
                    ComboItem item = new ComboItem(new LocaleString(parentName + "." +  name),
                            parentName + "." + name + "(" + parentKey + "." + key + ")");
                    list.add(item);
                }
            }else if(name != null){
                ComboItem item = new ComboItem(new LocaleString(parentName + "." +  name.toString()),
                        parentName + "." + name + "(" + parentKey + "." + key + ")");
                list.add(item);
            }


        }else {
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                if(textMaxLength <= maxLength){
                    // Header values carry the bare key, e.g. 'Name(name)', which setComboItems
                    // later parses back to 'name'.
                    ComboItem item = new ComboItem(name, name + "(" + key + ")");
                    list.add(item);
                }
            }else {
                ComboItem item = new ComboItem(name, name + "(" + key + ")");
                list.add(item);
            }

        }
    }

    /**
     * 获取所选字段的值（value）
     * @param key
     * @param data
     * @param maxLength
     * @return
     */
    private String getModifyFieldsValue(String key, Map.Entry<String, IDataEntityProperty> data, int maxLength) {

        // Returns the option value for a field, or an empty string where the field is excluded;
        // setComboItems calls it only after getModifyFieldsKey has matched a saved key.
        String v = "";
        IDataEntityProperty value = data.getValue();
        IDataEntityType parent = value.getParent();

        String parentKey = parent.getName();
        String parentName = parent.getDisplayName().toString();
        if (StringUtils.isBlank(parentName)) {
            parentName = ResManager.loadKDString("单据体", "AduitRulesSettingEdit_1",
                    "bos-form-business", new Object[0]);
        }

        String name = value.getDisplayName().toString();

        // 排除图片、附件、大文本、链接类型字段
        if(value instanceof IPictureProp || value instanceof IAttachmentProp || value instanceof LargeTextProp || parent instanceof LinkEntryType){
            return v;
        }

        // 排除显示被隐藏的内容 (alias为空，表示隐藏)
        if (StringUtils.isEmpty(value.getAlias())) {
            return v;
        }

        // 分录字段格式："单据体.单据日期(billentry.billdate)"
        if(parent instanceof EntryType) {
            //排除文本长度超过指定长度的字段
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                if(textMaxLength <= maxLength){
                    v = parentName + "." + name + "(" + parentKey + "." + key + ")";
                }
            }else{
                v = parentName + "." + name + "(" + parentKey + "." + key + ")";
            }

        }else {
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                if(textMaxLength <= maxLength){
                    v = name + "(" + key + ")";
                }
            }else {
                v = name + "(" + key + ")";
            }
        }

        return v;
    }

    /**
     * 返回所选值的key
     * @param key
     * @param data
     * @return
     */
    private String getModifyFieldsKey(String key, Map.Entry<String, IDataEntityProperty> data, int maxLength){

        // Returns the key form, 'parentKey.key' for entry fields or 'key' for header fields, which
        // matches what setComboItems extracts from the saved string; excluded fields yield an
        // empty string.
        String v = "";
        IDataEntityProperty value = data.getValue();
        IDataEntityType parent = value.getParent();
        String parentKey = parent.getName();

        // 排除图片、附件、大文本、链接类型字段
        if(value instanceof IPictureProp || value instanceof IAttachmentProp || value instanceof LargeTextProp || parent instanceof LinkEntryType){
            return v;
        }

        // 排除显示被隐藏的内容 (alias为空，表示隐藏)
        if (StringUtils.isEmpty(value.getAlias())) {
            return v;
        }

        // 排除隐私或加密的字段
        if(value instanceof ISimpleProperty){
            if(((ISimpleProperty)value).getPrivacyType() != 0 || ((ISimpleProperty)value).isEncrypt()){
                return v;
            }
        }

        // 分录字段格式："单据体.单据日期(billentry.billdate)"
        if(parent instanceof EntryType) {
            //排除文本长度超过指定长度的字段
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                if(textMaxLength <= maxLength){
                    v = parentKey + "." + key;
                }
            }else{
                v = parentKey + "." + key;
            }

        }else {
            if(value instanceof TextProp){
                int textMaxLength = ((TextProp)value).getMaxLenth();
                if(textMaxLength <= maxLength){
                    v = key;
                }
            }else {
                v = key;
            }
        }

        return v;
    }


    /**
     * Runs before every operation of the form; the operation key is not checked.
     */
    @Override
    public void  beforeDoOperation(BeforeDoOperationEventArgs args){

        super.beforeDoOperation(args);
        RequestContextInfo rc = RequestContextInfo.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        // 未启用Elastic时，限制监控字段个数
        if(!MCApi.create().enableElastic(tenantId,accountId)){
            String value = (String)this.getModel().getValue(MODIFYFIELDS);
            if(!StringUtils.isBlank(value)){
                // Removes the leading comma before splitting, and split discards the trailing
                // empty element, so ',A(a),B(b),' counts 2; 21 entries cancel the operation and
                // show the tip.
                String[] arr = value.replaceFirst(",","").split(",");
                if(arr.length > 20){
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("监控字段个数不能超过20个。",
                                    "AduitRulesSettingEdit_0",
                                    "bos-form-business", new Object[0]));
                }
            }
        }
    }
}
