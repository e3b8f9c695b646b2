/*
 * Manages the field entries of a data security label in a list-style form. Toolbar buttons open a
 * multi-select field picker, and its result comes back through closedCallBack. There each picked
 * field is appended as an entry row, unless its pair of entity number and field ident is already
 * present. Before entry deletion it cancels when a selected field is enabled for encryption or
 * desensitization in a privacy scheme of this label, or is preset by the label's template. Before
 * save it cancels when another label already holds the same entity and field pair. The queries for
 * these checks go through the db and queryServiceHelper fields, except the rule lookup in
 * loadNoDesensitizationRules, which calls DB directly.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

public class DataSecurityLabelPlugin extends AbstractListPlugin {

  /**
   * Wraps QueryServiceHelper.exists so that checkDeleteReferences queries through a replaceable
   * instance field instead of the static helper.
   */
  interface IQueryServiceHelper {
    boolean exists(String entityName, QFilter[] qFilters);
  }

  /**
   * Wraps DB.queryDataSet in the same way for checkRepeatedReference; loadNoDesensitizationRules
   * does not use it.
   */
  interface IDB {
    DataSet queryDataSet(String algoKey, DBRoute route, String sql);
  }

  private static final Log logger = LogFactory.getLog(DataSecurityLabelPlugin.class);
  /**
   * Key of the field entry, used both for the entry's data through getEntryEntity and for its grid
   * control through getControl.
   */
  private static final String FFEILDS_ENTRY = "ffeildsentry";
  /**
   * Entity name passed to exists in checkDeleteReferences; its rows point at a label through
   * fdatalabelid.
   */
  private static final String SCHEME_ENTRY = "t_privacy_scheme_config";

  private static final String BTN_ADD_FIELD = "btnaddfield";

  private static final String BTN_ADD_FIELD_DATA = "btnaddfieldbydata";
  /**
   * Action id that ties the picker opened by btnaddfield to the matching branch of closedCallBack.
   */
  private static final String ADD_FIELD = "addfield";

  private static final String FFIELD_IDENT = "ffield_ident";

  private static final String FENTITY_NUMBER = "fentity_number";

  private static final String FFIELD_DESC = "ffield_desc";


  private static final String BOS_PRIVACY_PLUGIN ="bos-privacy-plugin";

  private IQueryServiceHelper queryServiceHelper = new IQueryServiceHelper() {
    @Override
    public boolean exists(String entityName, QFilter[] qFilters) {
      return QueryServiceHelper.exists(entityName, qFilters);
    }
  };

  private IDB db = new IDB() {

    @Override
    public DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
      return DB.queryDataSet(algoKey, route, sql);
    }
  };


  @Override
  public void registerListener(EventObject e) {
    // Item clicks from both toolbars reach itemClick, where only the two add-field keys do
    // anything.
    this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
    super.registerListener(e);
  }


  @Override
  public void itemClick(ItemClickEvent evt) {
    switch (evt.getItemKey()) {
      case BTN_ADD_FIELD:
        // Opens a modal, multi-select lookup list; the chosen rows come back to closedCallBack as
        // a list of maps under the ADD_FIELD action id.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("privacy_label_fieldselect");
        showParameter.setFormId("privacy_treelistf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_FIELD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setF7Style(0);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        getView().showForm(showParameter);
        break;

      case BTN_ADD_FIELD_DATA:
        // No close callback is set here, so this form returns nothing to closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("privacy_cloud_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
        break;

      default:
        break;
    }

  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate operate = (AbstractOperate)args.getSource();
    if("deleteentry".equals(operate.getOperateKey())){
      // The scheme check runs first; when it cancels, the template check below is skipped, so only
      // one error is shown.
      boolean references = checkDeleteReferences();
      if(references){
        getView().showErrorNotification(ResManager.loadKDString("字段已经在隐私方案启用脱敏或者加密，不允许删除。", "DataSecurityLabelPlugin_0", BOS_PRIVACY_PLUGIN, new Object[0]));
        args.setCancel(true);
      }

      if(!args.isCancel()){
        DynamicObject templateid = this.getModel().getDataEntity().getDynamicObject("templateid");
        if (templateid!=null) {
          // The template's own field entries are keyed with getFieldKey so they can be compared
          // with the selected grid rows; a match marks a preset field that cannot be deleted.
          DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateid.getPkValue(), "privacy_data_tags_temp");
          DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("t_privacy_data_field_temp");
          Set<String> fields = new HashSet<>(dynamicObjects.size());
          for (DynamicObject dObj : dynamicObjects) {
            String key = getFieldKey(dObj.getString(FFIELD_IDENT), dObj.getString(FENTITY_NUMBER), dObj.getString("fapp_number"));
            fields.add(key);
          }

          EntryGrid entryGrid = this.getControl(FFEILDS_ENTRY);
          int[] rows = entryGrid.getSelectRows();

          for (int row : rows) {
            // String.valueOf turns an empty cell into the text null, so the key is always built;
            // ident fname, entity ent_a and app app_a give fname&&ent_a&&app_a.
            String key = getFieldKey(String.valueOf(getModel().getValue(FFIELD_IDENT, row)), String.valueOf(getModel().getValue(FENTITY_NUMBER, row)), String.valueOf(getModel().getValue("fapp_number", row)));
            if (fields.contains(key)) {
              getView().showErrorNotification(String.format(ResManager.loadKDString("字段【%s】为模板预置字段，不可删除。", "DataSecurityLabelPlugin_3", BOS_PRIVACY_PLUGIN, new Object[0]), getModel().getValue(FFIELD_DESC,row)));
              args.setCancel(true);
              // Stops at the first preset field, so the message names only that one.
              return;
            }
          }
        }
      }
    }else if ("save".equals(operate.getOperateKey())) {
      // Empty when no conflict is found; otherwise each conflict is written as [ident desc]/.
      StringBuilder errorMsg = checkRepeatedReference();

      if(StringUtils.isNotBlank(errorMsg.toString())){
        // Drops the trailing slash, so [f1 D1]/[f2 D2]/ becomes [f1 D1]/[f2 D2].
        errorMsg = errorMsg.deleteCharAt(errorMsg.length()-1);
        getView().showErrorNotification(String.format(ResManager.loadKDString("%s已经被其他标签引用，不能重复引用，请删除重复引用字段。", "DataSecurityLabelPlugin_1", BOS_PRIVACY_PLUGIN, new Object[0]),errorMsg.toString()));
        args.setCancel(true);
      }
    }
  }

  @NotNull
  private String getFieldKey(String ffield_ident, String fentity_number, String fapp_number) {
    // The first argument goes to the StringBuilder constructor, so it must not be null; a null
    // second or third part is appended as the text null.
    return new StringBuilder(ffield_ident).append("&&").append(fentity_number).append("&&").append(fapp_number).toString();
  }

  /**
   * Collects the entity numbers and field idents of every entry row. It then queries
   * t_privacy_data_tag_fields for rows of other labels, meaning fid differs from this label's
   * primary key. Those rows must match any of the idents and any of the entity numbers. The result
   * keeps only rows whose exact entity and field pair is one of this label's own.
   */
  private StringBuilder checkRepeatedReference() {
    Set<Object> fieldKeySet= new HashSet<>();
    Set<Object> entityNumberSet = new HashSet<>();
    Set<String> fieldSet = new HashSet<>();
    DynamicObjectCollection entryEntity = getModel().getEntryEntity(FFEILDS_ENTRY);
    for (DynamicObject row : entryEntity) {
      String entityNumber = row.getString(FENTITY_NUMBER);
      String fieldKey = row.getString(FFIELD_IDENT);
      fieldKeySet.add(escapeSqlLiteral(fieldKey));
      entityNumberSet.add(escapeSqlLiteral(entityNumber));
      fieldSet.add(String.format("%s$%s",entityNumber,fieldKey));
    }

    Object pkId = getModel().getDataEntity().getPkValue();
    // Each set is joined with ',' and placed inside the quotes of its IN clause, giving lists such
    // as ('a','b').
    String sql = String.format("select fentity_number,ffield_ident,ffield_desc from t_privacy_data_tag_fields where fid !=%s and ffield_ident in ('%s') and fentity_number in ('%s')", pkId,StringUtils.join(fieldKeySet.toArray(),"','"),StringUtils.join(entityNumberSet.toArray(),"','"));

    StringBuilder errorMsg = new StringBuilder();
    try (DataSet ds = this.db.queryDataSet("", DBRoute.of("sys"), sql)) {
      while(ds.hasNext()){
        Row row = ds.next();
        String key = String.format("%s$%s",row.getString(FENTITY_NUMBER), row.getString(FFIELD_IDENT));

        // The two IN lists match every combination of entity and field, so the exact pair is
        // checked here: with rows (A,x) and (B,y), a stored (A,y) passes the SQL, but A$y is not
        // in fieldSet and is ignored.
        if(fieldSet.contains(key)){
          // A pair stored in several other labels is appended once for each stored row.
          errorMsg.append(String.format("[%s %s]/",row.get(FFIELD_IDENT), row.get(FFIELD_DESC)));
        }
      }
    }
    return errorMsg;
  }

  // 单引号加倍，使值可安全放入SQL字符串字面量
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }


  private boolean checkDeleteReferences() {
    // An unsaved label has no primary key, so no scheme can point at it and deletion goes ahead.
    Object pkId = getModel().getDataEntity().getPkValue();
    if (ObjectUtils.isEmpty(pkId)) {
      return false;
    }
    EntryGrid entryGrid = this.getControl(FFEILDS_ENTRY);
    int[] rows = entryGrid.getSelectRows();

    // Ids of the selected entry rows; the scheme's encryption and desensitization entries are
    // matched against these ids.
    Set<Object> idSet = new HashSet<>(rows.length);
    for(int row : rows){
      idSet.add(getModel().getValue( FFEILDS_ENTRY+".id",row));
    }

    // Id of the rule numbered NO, or the literal NO when no such rule exists; it is listed with NO
    // and FOLLOW as values that do not block deletion.
    String noRuleId = loadNoDesensitizationRules();
    QFilter filter = new QFilter("fdatalabelid", "=", pkId);
    // A field blocks deletion when a scheme encryption entry points at it with an algorithm other
    // than NO.
    QFilter encryptFilter = new QFilter("t_privacy_scheme_encrypt.encryptlabelid", "in", idSet).and(new QFilter("t_privacy_scheme_encrypt.fencrypt_algorithm", "!=", "NO"));
    // A field also blocks deletion when a scheme desensitization entry points at it with a rule
    // other than NO, FOLLOW or the NO rule's id.
    QFilter decryptFilter = new QFilter("t_privacy_scheme_desen.denselabelid", "in", idSet).and(new QFilter("t_privacy_scheme_desen.fdesen_rule_basedata", "not in", new String[]{"NO","FOLLOW",noRuleId}));

    encryptFilter.or(decryptFilter);

    QFilter[] filters = new QFilter[]{filter, encryptFilter};

    // True when some scheme row of this label matches both filters; beforeDoOperation then cancels
    // the delete.
    return queryServiceHelper.exists(SCHEME_ENTRY, filters);


  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    String actionId = closedCallBackEvent.getActionId();
    if (ADD_FIELD.equalsIgnoreCase(actionId)) {
      // Null when the picker is closed without a selection, and nothing is added.
      List<Map<String,Object>> rows = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
      if (rows == null) {
        return;
      }
      DynamicObjectCollection entryEntity = getModel().getEntryEntity(FFEILDS_ENTRY);
      // Keys, as entity$field, of the rows that were present before this callback.
      Set<String> keySet = new HashSet<>(10);
      for(DynamicObject dynamicObject : entryEntity){
        String key= String.format("%s$%s",dynamicObject.get(FENTITY_NUMBER),dynamicObject.get(FFIELD_IDENT));
        keySet.add(key);
      }
      StringBuilder errorMsg = new StringBuilder();

      for(Map<String, Object> row : rows){
        String key= String.format("%s$%s",row.get(FENTITY_NUMBER),row.get(FFIELD_IDENT));
        // Pairs already present are only reported; every other pick becomes a new row.
        if(keySet.contains(key)){
          errorMsg.append(String.format("[%s %s]/",row.get(FFIELD_IDENT), row.get(FFIELD_DESC)));
        }else{
          IDataModel model = getModel();
          int rowIndex = getModel().createNewEntryRow(FFEILDS_ENTRY);
          model.setValue(FFIELD_IDENT, row.get(FFIELD_IDENT), rowIndex);
          model.setValue("ffield_name", row.get("ffield_name"), rowIndex);
          model.setValue(FFIELD_DESC, row.get(FFIELD_DESC), rowIndex);
          model.setValue("ftable_name", row.get("ftable_name"), rowIndex);

          // ffield_type must be present in each returned map, because toString is called on it;
          // convertFieldType turns the type name into the stored number.
          model.setValue("ffield_type",convertFieldType(row.get("ffield_type").toString()), rowIndex);
          model.setValue("fentity_name", row.get("fentity_name"), rowIndex);
          model.setValue("fapp_name", row.get("fapp_name"), rowIndex);
          model.setValue("fapp_number", row.get("fapp_number"), rowIndex);
          model.setValue("fcloud_name", row.get("fcloud_name"), rowIndex);
          model.setValue("fcloud_number", row.get("fcloud_number"), rowIndex);
          model.setValue(FENTITY_NUMBER, row.get(FENTITY_NUMBER), rowIndex);
          model.setValue("approute", row.get("approute"), rowIndex);
        }
      }

      if(StringUtils.isNotBlank(errorMsg.toString())){
        // Removes the same trailing slash as on save; this is only a tip, so the rows added above
        // stay.
        errorMsg = errorMsg.deleteCharAt(errorMsg.length()-1);
        getView().showTipNotification(String.format(ResManager.loadKDString("%s已经被引用，已引用字段将不会被重复引用。", "DataSecurityLabelPlugin_2", BOS_PRIVACY_PLUGIN, new Object[0]),errorMsg.toString()));
      }

    }
  }

  /**
   * Maps a type name to the number stored in ffield_type; any name not listed gets 12, the same as
   * String. The switch on a string throws when fieldType is null, so callers must pass a value.
   */
  static Integer convertFieldType(String fieldType) {
    switch(fieldType) {
      case "String":
        return 12;
      case "Date":
        return 91;
      case "DynamicObject":
        return 1111;
      case "BigDecimal":
        return 3;
      case "Integer":
        return 4;
      case "Long":
        return -5;
      case "ILocaleString":
        return 1112;
      default:
        return 12;
    }
  }


  /**
   * 查询编码为NO的脱敏规则ID，未找到时返回"NO"。
   */
  private String loadNoDesensitizationRules() {
    String sql = "SELECT fid,fnumber FROM T_PRIVACY_DESEN_RULES where fnumber = 'NO'";
    // Only the first matching row is read, and its fid is returned as a string.
    try (DataSet dataSet = DB.queryDataSet("DataSecurityLabelPlugin.loadDesensitizationRules", DBRoute.of("sys"), sql)) {
      if (dataSet.hasNext()) {
        Row data = dataSet.next();
        return data.getString("fid");
      }
      return "NO";
    }
  }



}
