/*
 * Edits a blacklist field control strategy. The user picks one entity from a form-metadata list,
 * then adds entry rows holding the field idents, names and types chosen in a field selector form.
 * The picked entity's number is kept in the page cache under entityNumber: afterBindData and the
 * entity callback write it, and the field-ident click, the new-entry check and the step after a
 * new entry read it. Changing entity_name clears all field rows, and saving copies the header
 * control strategy into every row. Both selectors return through closedCallBack, which tells them
 * apart by their action ids.
 */
package kd.bos.privacy.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 黑名单字段控制策略
 */
public class PrivacyBlackFieldManagePlugin extends AbstractFormPlugin {

    private static final String ENTITY_NAME = "entity_name";
    private static final String ISV = "isv";
    private static final String CONTROL_STRATEGY = "control_strategy";
    private static final String ENTRY_ENTITY = "blackfieldinfo";
    private static final String FIELD_IDEN = "field_iden";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_TYPE = "field_type";
    private static final String FIELD_STRATEGY = "field_strategy";
    private static final String BOS_FORMMETA = "bos_formmeta";
    
    private static final String BOS_PRIVACY_PLUGIN ="bos-privacy-plugin";

    /**
     * Action ids for the entity and field selectors; closedCallBack compares them ignoring case.
     */
    private static final String CALLBACK_ENTITY = "callBackEntity";
    private static final String CALLBACK_FIELD = "callBackFieldSelect";
    private static final String BTN_SAVE = "btn_save";
    private static final String CACHEKEY_ENTITY_NUMBER = "entityNumber";
    /**
     * Custom parameter that carries the idents of the rows already chosen, as a JSON string.
     */
    private static final String KEY_SELECTED_FIELDS = "selectedFields";

    /**
     * 注册点击监听。
     */
    @Override
    public void registerListener(EventObject e) {
        // Clicks on the entity name and field ident fields open the two selectors.
        addClickListeners(ENTITY_NAME, FIELD_IDEN, BTN_SAVE);
    }

    /**
     * 点击事件。
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case ENTITY_NAME:
                showEntitySelector();
                break;

            case FIELD_IDEN:
                // The entity number lives in the page cache, written when an entity is picked or a
                // saved record is bound. Until then showFieldSelector shows an error instead of
                // opening.
                String entityNumber = getPageCache().get(CACHEKEY_ENTITY_NUMBER);
                showFieldSelector(entityNumber);
                break;

            default:
                break;
        }
    }

    /**
     * A saved record opens with its entity set, so the page cache takes its number.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // entity_basedata is set together with entity_name in the entity callback, so its number
        // matches the cached one.
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity_basedata");
        if (entity != null) {
            getPageCache().put(CACHEKEY_ENTITY_NUMBER, entity.getString("number"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record is stamped with the current ISV's id.
        String isv = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue(ISV, isv);
    }

    /**
     * 保存或新建分录前校验。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        Object source = args.getSource();
        if (source instanceof Save) {
            // 保存
            if (model.getEntryRowCount(ENTRY_ENTITY) == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少增加一个字段。", "PrivacyBlackFieldManagePlugin_1", BOS_PRIVACY_PLUGIN, new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
            
            // The header strategy overwrites each row's strategy before saving; with 3 rows, rows
            // 0 to 2 all take it, so no row differs from the header.
            Object strategy = model.getValue(CONTROL_STRATEGY);
            int rowCount = model.getEntryRowCount(ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                model.setValue(FIELD_STRATEGY, strategy, i);
            }
        } else if (source instanceof NewEntry) {
            // 新建分录
            if (getPageCache().get(CACHEKEY_ENTITY_NUMBER) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体。", "PrivacyBlackFieldManagePlugin_2", BOS_PRIVACY_PLUGIN, new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * 操作后。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each new row opens the field selector at once; if that selector closes without a choice,
        // the callback deletes the row while it is still blank.
        if (args.getSource() instanceof NewEntry) {
            String entityNumber = getPageCache().get(CACHEKEY_ENTITY_NUMBER);
            showFieldSelector(entityNumber);
        }
    }

    /**
     * 属性变化。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (ENTITY_NAME.equalsIgnoreCase(e.getProperty().getName())) {
            // Field idents belong to the previous entity, so any change of entity_name empties
            // every row, including the change made in the entity callback.
            getModel().deleteEntryData(ENTRY_ENTITY);
        }
    }

    /**
     * 显示实体选择器。
     */
    private void showEntitySelector() {
        ListShowParameter param = createListShowParameter(BOS_FORMMETA, "bos_devp_formtreelistf7",
                ResManager.loadKDString("实体选择", "PrivacyBlackFieldManagePlugin_0", BOS_PRIVACY_PLUGIN, new Object[0]), false,
                new CloseCallBack(this, CALLBACK_ENTITY));
        // Both flags are passed to the list form as false.
        param.setCustomParam("onlyvisible", Boolean.FALSE);
        param.setCustomParam("onlydeployed", Boolean.FALSE);
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // Only forms of the four listed model types are offered.
        qFilters.add(new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "DynamicFormModel", "ReportFormModel")));
        getView().showForm(param);
    }

    /**
     * 创建listShow实例。
     */
    private ListShowParameter createListShowParameter(final String billFormId, final String formId, final String caption, final boolean isMultiSelect, final CloseCallBack callBack) {
        // ShowFormHelper builds the list parameter; the caption, form id and callback set below
        // are applied on top of it.
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
        param.setCaption(caption);
        param.setFormId(formId);
        param.setCloseCallBack(callBack);
        return param;
    }

    /**
     * 显示字段选择器。
     */
    private void showFieldSelector(String entityNumber) {
        // A null or blank number, as before any entity is picked, shows an error and opens
        // nothing.
        if (StringUtils.isBlank(entityNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择实体。", "PrivacyBlackFieldManagePlugin_2", BOS_PRIVACY_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("entityNumber", entityNumber);
        Set<String> selectedFields = new HashSet<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject row : rows) {
            // The set drops duplicate idents; it is sent as JSON together with the entity number,
            // so the selector receives the idents already chosen.
            selectedFields.add(row.getString(FIELD_IDEN));
        }
        showParameter.setCustomParam(KEY_SELECTED_FIELDS, SerializationUtils.toJsonString(selectedFields));
        showParameter.setFormId("privacy_black_fieldselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FIELD));
        this.getView().showForm(showParameter);
    }

    /**
     * 关闭回调。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        IDataModel model = this.getModel();

        if (CALLBACK_ENTITY.equalsIgnoreCase(actionId)) {
            if (event.getReturnData() == null) {
                return;
            }
            // The entity list is single-select, so only the first selected row is read.
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            String entityNum = data.get(0).getNumber();
            String entityName = data.get(0).getName();

            QFilter[] filters = new QFilter[] {new QFilter("number", "=", entityNum)};
            // Looks up the form metadata by number to get the id and app id stored in the two base
            // data fields.
            DynamicObject object = QueryServiceHelper.queryOne(BOS_FORMMETA, "id,name,bizappid", filters);

            Object entityId = object.get("id");
            Object bizappid = object.get("bizappid");
            // The cache is written before entity_name changes; that change then clears the field
            // rows through propertyChanged.
            getPageCache().put(CACHEKEY_ENTITY_NUMBER, entityNum);
            model.setValue(ENTITY_NAME, entityName);
            model.setValue("entity_basedata", entityId);
            model.setValue("app_basedata", bizappid);
        } else if (CALLBACK_FIELD.equalsIgnoreCase(actionId)) {
            // 字段选择
            int currentRowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
            if (event.getReturnData() == null) {
                // 删除空行
                DynamicObject currentRow = model.getEntryRowEntity(ENTRY_ENTITY, currentRowIndex);
                if (StringUtils.isBlank(currentRow.get(FIELD_IDEN))) {
                    model.deleteEntryRow(ENTRY_ENTITY, currentRowIndex);
                }
                return;
            }
            DynamicObjectCollection selectData = (DynamicObjectCollection) event.getReturnData();
            int newRowCount = selectData.size();
            // Read before the batch insert, so it is the index of the first appended row.
            int firstNewRow = model.getEntryRowCount(ENTRY_ENTITY);
            if (newRowCount > 1) {
                // The first pick fills the current row, so only the other picks need new rows; a
                // single pick appends nothing.
                model.batchCreateNewEntryRow(ENTRY_ENTITY, newRowCount - 1);
            }
            // The picks after the first fill the appended rows. Example: 3 rows, current index 0,
            // 3 picks gives 2 appended rows, and rows 0, 3 and 4 are filled.
            int rowIndex = currentRowIndex;
            for (DynamicObject row : selectData) {
                model.setValue(FIELD_NAME, row.get(FIELD_NAME), rowIndex);
                model.setValue(FIELD_IDEN, row.get(FIELD_IDEN), rowIndex);
                model.setValue(FIELD_TYPE, row.get(FIELD_TYPE), rowIndex);
                rowIndex = rowIndex == currentRowIndex ? firstNewRow : rowIndex + 1;
            }
        }
    }
}
