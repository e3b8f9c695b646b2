/*
 * Shows the audit history of one bill as a timeline and opens a detail form for a chosen entry.
 * After data binding, loadData reads the bizobj, modifybillid and aduitLog custom parameters. It
 * queries either the log ORM entity or the relational log view, and turns each record into a
 * timeline option whose text lines come from the record's JSON change content. parseModifyFields
 * and addEntryLogStep call each other to describe header field changes and changes to entry rows.
 * Each option carries a key ending in the record id, which the click listener passes to
 * viewDetails, and the aduitLog flag is forwarded to the detail form.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineOptionClickArg;
import kd.bos.form.control.TimelineOptionKey;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.events.TimelineEvent;
import kd.bos.form.control.events.TimelineListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationAuditLogPlugin extends AbstractFormPlugin {
    /**
     * Resource module passed with every localized string lookup.
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * Custom parameter name whose value selects the log store.
     */
    private static final String ADUITLOG = "aduitLog";
    /**
     * Only an exact match switches loadData to the log ORM query and the opdate time field, and
     * makes viewDetails forward the flag.
     */
    private static final String ESADUITLOG = "esAduitLog"; // 新的es的日志入口类型
    /**
     * Name of both the bill id parameter and the log field; creation and deletion records store
     * the id with a '+' or '-' suffix.
     */
    private static final String MODIFYBILLID = "modifybillid";
    /**
     * Hooks the timelineap control so that clicking an option's action opens that record's
     * details.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Timeline timeline = getView().getControl("timelineap");

        timeline.addTimelineListener(new TimelineListener() {
            @Override
            public void optionClick(TimelineOptionClickArg e) {
                // Option keys are built as 'viewdetail$<id>', so index 1 after splitting on '$' is
                // the log record id; for example, 'viewdetail$1024' gives '1024'.
                viewDetails(e.getOptionKey().split("\\$")[1]);
            }

            @Override
            public void update(TimelineEvent timelineEvent) {

            }
        });

    }

    /**
     * 查看详情
     *
     * @param pkId
     */
    private void viewDetails(Object pkId) {

        // Opens bos_aduit_log_detail as a modal and passes the record id as pkId.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_aduit_log_detail");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pkId", pkId);
        Object esAduitLog = getView().getFormShowParameter().getCustomParam(ADUITLOG);
        // The flag is copied only when the current form was opened with it.
        if(esAduitLog != null && ESADUITLOG.equals(esAduitLog)){
            fsp.setCustomParam(ADUITLOG,ESADUITLOG);
        }
        this.getView().showForm(fsp);
    }

    /**
     * Timeline options are built after data binding and before the base handler runs.
     */
    @Override
    public void afterBindData(EventObject e) {
        loadData();
        super.afterBindData(e);
    }

    /**
     * 解析数据
     *
     * @param mJsonObject
     * @param logSteps
     */
    private void parseModifyFields(JSONObject mJsonObject, List<String> logSteps, String parentC) {

        // The 'f' flag of this object: '+' turns each child phrase into an 'added value' form, and
        // any other flag produces 'from old to new' phrases. In each child, c holds the caption, o
        // the old value and n the new value.
        String mType = mJsonObject.getString("f");
        for(Map.Entry<String, Object> entry:mJsonObject.entrySet()){
            // List values, such as arrays of entry rows, go to addEntryLogStep; scalar values,
            // including the flag itself, are ignored.
            if(entry.getValue() instanceof List){
                @SuppressWarnings("unchecked")
                List<JSONObject> jsonObjects = (List<JSONObject>) entry.getValue();
                if(!jsonObjects.isEmpty()){
                    addEntryLogStep(logSteps, jsonObjects);
                }

            }else if(entry.getValue() instanceof JSONObject){
                JSONObject jsonObject = (JSONObject) entry.getValue();
                if("+".equals(mType)){
                    String addedText = ResManager.loadKDString("新增值为", "OperationAuditLogPlugin_9",
                            BOS_FORM_BUSINESS, new Object[0]);
                    String emptyText = ResManager.loadKDString("<空>", "OperationAuditLogPlugin_10",
                            BOS_FORM_BUSINESS, new Object[0]);

                    // Example: c 'Qty' and o '5' produce 'Qty', then the localized 'added value'
                    // text, then '5'; blank parts show the localized empty marker.
                    logSteps.add(String.format("%s %s %s", prettyContent(jsonObject.get("c"), emptyText),
                            addedText, prettyContent(jsonObject.get("o"), emptyText)));
                }else {
                    String fromText = ResManager.loadKDString("从", "OperationAuditLogPlugin_0",
                            BOS_FORM_BUSINESS, new Object[0]);
                    String toText = ResManager.loadKDString("更新为", "OperationAuditLogPlugin_1",
                            BOS_FORM_BUSINESS, new Object[0]);
                    String emptyText = ResManager.loadKDString("<空>", "OperationAuditLogPlugin_10",
                            BOS_FORM_BUSINESS, new Object[0]);
                    // parentC prefixes the caption when an entry row is described; for header
                    // changes it is empty, which leaves a leading space in the text.
                    logSteps.add(String.format("%s %s %s%s %s %s", parentC, prettyContent(jsonObject.get("c"), emptyText),
                            fromText, prettyContent(jsonObject.get("o"), emptyText), toText,
                            prettyContent(jsonObject.get("n"), emptyText)));
                }

            }
        }
    }

    private Object prettyContent(Object content, String emptyText){
        // Substitutes the empty marker for null or blank content, so every phrase keeps all its
        // parts.
        return StringUtils.isBlank(content) ? emptyText : content;
    }

    /**
     * Checks null first, so the Integer is unboxed only when present.
     */
    private boolean isNotNullOrZero(Integer integer){
        return integer != null && integer != 0;
    }

    /**
     * 增加分录字段的日志步骤
     *
     * @param logSteps
     * @param jsonObjects
     */
    private void addEntryLogStep(List<String> logSteps, List<JSONObject> jsonObjects) {

        // Per-entity counters keyed by the part of c before the first dot; the linked maps and the
        // set keep entities in first-seen order.
        Map<String, Integer> entityNameAddedContents = new LinkedHashMap<>();
        Map<String, Integer> entityNameDeletedContents = new LinkedHashMap<>();
        Map<String, Integer> entityNameModifiedContents = new LinkedHashMap<>();

        Set<String> entityNames = new LinkedHashSet<>(10);

        for(JSONObject jsonObject : jsonObjects){

            String flag = jsonObject.getString("f");
            // A c without a dot counts in full as the entity name.
            String entityName = jsonObject.getString("c").split("\\.")[0];
            entityNames.add(entityName);

            if("+".equals(flag)){
                Integer added = entityNameAddedContents.get(entityName);
                if(added == null){
                    added = 0;
                }
                // Pre-increment stores the new count; for example, a second '+' row for billentry
                // stores 2.
                entityNameAddedContents.put(entityName, ++added);

            }else if("-".equals(flag)){
                Integer deleted = entityNameDeletedContents.get(entityName);
                if(deleted == null){
                    deleted = 0;
                }
                entityNameDeletedContents.put(entityName, ++deleted);

            }else {
                // Rows that are neither added nor deleted are described field by field, with the
                // row's full c as prefix; these steps are appended before any row-count summaries.
                parseModifyFields(jsonObject, logSteps, jsonObject.getString("c"));
            }
        }

        StringBuilder logStep = new StringBuilder();
        String addedText = ResManager.loadKDString("添加了", "OperationAuditLogPlugin_2",
                BOS_FORM_BUSINESS, new Object[0]);
        String modifiedText = ResManager.loadKDString("修改了", "OperationAuditLogPlugin_3",
                BOS_FORM_BUSINESS, new Object[0]);
        String deletedText = ResManager.loadKDString("删除了", "OperationAuditLogPlugin_4",
                BOS_FORM_BUSINESS, new Object[0]);
        String rowsText = ResManager.loadKDString("行数据", "OperationAuditLogPlugin_5",
                BOS_FORM_BUSINESS, new Object[0]);

        for(String entityName : entityNames){

            // 每个分录单独生成一条日志
            logStep.setLength(0);

            Integer added = entityNameAddedContents.get(entityName);
            Integer deleted = entityNameDeletedContents.get(entityName);
            Integer modified = entityNameModifiedContents.get(entityName);

            // The entity name heads the line only when some count is present; otherwise the
            // builder stays blank and no step is added.
            if(isNotNullOrZero(added) || isNotNullOrZero(modified) || isNotNullOrZero(deleted)){

                logStep.append(entityName);
                logStep.append(" ");
            }

            if(isNotNullOrZero(added)){
                // Example: two '+' rows and one '-' row for billentry give 'billentry', then the
                // added phrase with 2, then the deleted phrase with 1, each followed by the
                // localized rows word.
                logStep.append(String.format("%s %s %s ", addedText, added, rowsText));
            }

            if(isNotNullOrZero(modified)){
                logStep.append(String.format("%s %s %s ", modifiedText, modified, rowsText));
            }

            if(isNotNullOrZero(deleted)){
                logStep.append(String.format("%s %s %s ", deletedText, deleted, rowsText));
            }

            if(StringUtils.isNotBlank(logStep)){
                logSteps.add(logStep.toString());
            }
        }
    }

    /**
     * 加载数据，并生成TimelineOption对象
     */
    private void loadData()
    {
        // bizobj and modifybillid identify the bill whose history is shown; both are cast to
        // String.
        String bizobj = (String) this.getView().getFormShowParameter().getCustomParam("bizobj");
        String modifybillid = (String) this.getView().getFormShowParameter().getCustomParam(MODIFYBILLID);
        Object esAduitLog = getView().getFormShowParameter().getCustomParam(ADUITLOG);

        DynamicObject[] dynamicObjects = null;
        //关系型数据库以optime作为操作时间字段
        String optime = "optime";
        // 走新的es查询
        if(esAduitLog != null && ESADUITLOG.equals(esAduitLog)){
            // The log ORM records keep the time in opdate and name the entity in bizobjnumber,
            // whereas the relational view uses optime and bizobj.
            optime = "opdate";
            LogORM logOrm = LogORM.create();
            // The in-filter matches the bill's modification records plus its '+' creation and '-'
            // deletion records.
            QFilter[] filters = new QFilter[]{
                    new QFilter("bizobjnumber", "=", bizobj),
                    new QFilter(MODIFYBILLID,
                            "in",
                            new String[]{modifybillid, modifybillid+"+",modifybillid+"-"})};
            DynamicObjectCollection col = logOrm.query("bos_aduit_log_new",
                    "id,username,opdate,modifybillid,modifycontent_tag",
                    filters,10000,0);
            dynamicObjects = col.toArray(new DynamicObject[0]);
        }else {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("bizobj", "=", bizobj));
            qFilters.add(new QFilter(MODIFYBILLID,
                    "in",
                    new String[]{modifybillid, modifybillid+"+",modifybillid+"-"}));

            // Sorted by optime descending, so the newest entry heads the timeline.
            dynamicObjects = BusinessDataServiceHelper.load("bos_aduit_log_view",
                    "username,optime,modifybillid,modifycontent_tag", qFilters.toArray(new QFilter[0]),
                    "optime desc");
        }

        List<TimelineOption> timelineOptions = new ArrayList<>(dynamicObjects.length);

        for(DynamicObject dynamicObject : dynamicObjects){

            // When the time is missing, the title holds only the user name after the separator.
            Date date = dynamicObject.getDate(optime);

            DateFormat parseDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LocaleString title = new LocaleString(String.format("%s  %s",
                    date == null ? "" : parseDateFormat.format(date),
                    dynamicObject.getString("username")));

            // 根据json内容,对其进行解析，(详细描述)
            String modifycontentTag = dynamicObject.getString("modifycontent_tag");

            // 描述数据内容
            List<String> logSteps = new ArrayList<>();
            // The parsed content is used only for modifications; creation and deletion records get
            // only their description.
            JSONObject jsonObject = (JSONObject) JSONObject.parse(modifycontentTag);

            String dbmodifybillid = dynamicObject.getString("modifybillid");

            // For modifications the description is an empty string, which still becomes the first
            // text line.
            logSteps.add(getModifyOpDesc(dbmodifybillid));
            if(!dbmodifybillid.endsWith("+") && !dbmodifybillid.endsWith("-")){
                parseModifyFields(jsonObject, logSteps, "");
            }



            List<TimelineText> timelineTexts = new ArrayList<>(10);
            for(String logStep : logSteps){

                TimelineText timelineText = new TimelineText();
                timelineText.setText(new LocaleString(logStep));
                TimeLineStyle style = new TimeLineStyle();
                // Limits each text to three visible lines within a 50px maximum height.
                style.setMaxHeight("50px !important");
                style.setDisplay("-webkit-box");
                style.setWebKidBoxOrient("vertical");
                style.setWebKitLineClamp("3");
                timelineText.setStyle(style);
                timelineTexts.add(timelineText);
            }

            TimelineContentOption timelineContentOption = new TimelineContentOption(title, timelineTexts);

            TimelineOption timelineOption = new TimelineOption(new TimelineLabelOption(), timelineContentOption);
            List<TimelineOptionKey> optionKeys = new ArrayList<>();
            // The detail action's key embeds the record id after a '$', which optionClick splits
            // off.
            optionKeys.add(new TimelineOptionKey(new LocaleString(ResManager.loadKDString("查看详情",
                    "OperationAuditLogPlugin_11", BOS_FORM_BUSINESS, new Object[0])),
                    "viewdetail" + "$" + dynamicObject.getString("id")));
            timelineOption.setOptionKeys(optionKeys);

            timelineOptions.add(timelineOption);
        }

        Timeline timeline = getControl("timelineap");
        // Sends the options built above to the client timeline, one per log record.
        timeline.setClientTimelineOptions(timelineOptions);
    }

    /**
     * Maps the suffix of modifybillid to a localized creation or deletion description; any other
     * id returns an empty string.
     */
    private String getModifyOpDesc(String modifybillid){

        if(modifybillid.endsWith("+")){
            return ResManager.loadKDString("新增了单据", "OperationAuditLogPlugin_6",
                    BOS_FORM_BUSINESS, new Object[0]);
        }else if(modifybillid.endsWith("-")){
            return ResManager.loadKDString("删除了单据", "OperationAuditLogPlugin_7",
                    BOS_FORM_BUSINESS, new Object[0]);
        }else {
            return "";
        }

    }
}
