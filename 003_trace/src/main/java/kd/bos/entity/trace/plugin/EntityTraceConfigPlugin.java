/*
 * Drives the entity trace configuration form, which edits either the realtime or the background
 * configuration depending on the form's realtime custom parameter. createNewData loads the
 * matching stored configuration, and beforeBindData rebuilds the scheme entry so it lists the
 * schemes ListenSchemeLoader currently returns. The scheme parameter button opens that scheme's
 * own setting form modally, and closedCallBack writes the value it returns back to the current
 * entry row.
 */
package kd.bos.entity.trace.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.trace.config.EntityTraceConfigReader;
import kd.bos.entity.trace.scheme.ListenScheme;
import kd.bos.entity.trace.scheme.ListenSchemeLoader;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

/**
 * 实体监控方案配置界面表单插件。<br>
 * 
 */
public class EntityTraceConfigPlugin extends AbstractBillPlugIn {

    private static final String BOS_ENTITY_TRACE = "bos-entity-trace";
    public static final String CUSTPARAM_REALTIME = "realtime";
    public static final String CUSTPARAM_SCHEMEPARAM = "schemeparam";

    public static final String FORMID_ENTITY_TRACE_CONFIG = "bos_entitytraceconfig";

    private static final String KEY_REALTIME = "realtime";
    private static final String KEY_SCHEME_ENTRY = "schemeentry";
    private static final String KEY_SCHEME_ID = "schemeid";
    private static final String KEY_SCHEME_NAME = "schemename";
    private static final String KEY_SCHEME_DESC = "schemedesc";
    private static final String KEY_SCHEME_ENABLE = "schemeenable";
    private static final String KEY_SCHEME_PARAM = "schemeparam";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button listener is attached only when the layout has the parameter field; without it
        // click never sees that key.
        TextEdit schemeParam = getView().getControl(KEY_SCHEME_PARAM);
        if (schemeParam != null) {
            schemeParam.addButtonClickListener(this);
        }
    }

    public void createNewData(BizDataEventArgs e) {
        // The realtime flag chooses which stored configuration becomes the form's data entity.
        boolean realtime = isRealtime();
        DynamicObject configObj = null;
        if (realtime) {
            configObj = EntityTraceConfigReader.loadRealtimeConfig();
        } else {
            configObj = EntityTraceConfigReader.loadBackGroundConfig();
        }
        e.setDataEntity(configObj);
    }

    public void afterCreateNewData(EventObject e) {
        getModel().setValue(KEY_REALTIME, isRealtime());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 将配置信息Load到动态对象
        DynamicObject configObj = getModel().getDataEntity(true);
        DynamicObjectCollection rows = configObj.getDynamicObjectCollection(KEY_SCHEME_ENTRY);
        // Saved rows are indexed by scheme id so user choices survive the rebuild; rows with a
        // blank id are dropped, and when two rows share an id the later one wins.
        Map<String, DynamicObject> configRows = new HashMap<>(rows.size());
        // 提取出行Map
        for (DynamicObject row : rows) {
            String schemeId = row.getString(KEY_SCHEME_ID);
            if (StringUtils.isNotBlank(schemeId)) {
                configRows.put(schemeId, row);
            }
        }
        // Rows are re-added in loader order, so a saved row whose scheme the loader no longer
        // returns disappears.
        rows.clear();
        List<ListenScheme> listenSchemes = ListenSchemeLoader.load();
        for (ListenScheme listenScheme : listenSchemes) {
            String schemeId = listenScheme.getId();
            DynamicObject row = configRows.get(schemeId);
            // A scheme with no saved row takes its name, description and default enabled state
            // from the scheme, and schemeparam stays unset.
            if (row == null) {
                row = new DynamicObject(rows.getDynamicObjectType());
                row.set(KEY_SCHEME_ID, schemeId);
                row.set(KEY_SCHEME_NAME, listenScheme.getName().toString());
                row.set(KEY_SCHEME_DESC, listenScheme.getDesc().toString());
                row.set(KEY_SCHEME_ENABLE, listenScheme.isDefSelected());
            } else {
                // 更新部分内容
                row.set(KEY_SCHEME_NAME, listenScheme.getName().toString());
                // Only the display text is refreshed; the saved enabled flag and schemeparam value
                // are kept.
                row.set(KEY_SCHEME_DESC, listenScheme.getDesc().toString());
            }
            rows.add(row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_SCHEME_PARAM)) {
            // 当前方案参数设置
            int rowIndex = getModel().getEntryCurrentRowIndex(KEY_SCHEME_ENTRY);
            // The parameter edited is the one on the entry row that is current when the button is
            // clicked.
            String schemeId = (String)getModel().getValue(KEY_SCHEME_ID, rowIndex);
            String schemeParam = (String)getModel().getValue(KEY_SCHEME_PARAM, rowIndex);
            // 显示方案配置界面表单
            showParamForm(schemeId, schemeParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id given to the CloseCallBack in showParamForm marks callbacks that come from
        // a scheme setting form.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), KEY_SCHEME_PARAM)) {
            // 需要保存当前参数值
            String paramValue = (String)closedCallBackEvent.getReturnData();
            // A null return leaves the stored parameter as it was. The row index is read again at
            // close time; the setting form was opened modally from that row.
            if (paramValue != null) {
                int rowIndex = getModel().getEntryCurrentRowIndex(KEY_SCHEME_ENTRY);
                getModel().setValue(KEY_SCHEME_PARAM, paramValue, rowIndex);
            }
        }

    }

    private void showParamForm(String schemeId, String paramValue) {
        ListenScheme listenScheme = ListenSchemeLoader.get(schemeId);
        // An unknown scheme id and a scheme with a blank setting form id both end in a tip instead
        // of opening a form.
        if (listenScheme == null || StringUtils.isBlank(listenScheme.getSettingFormId())) {
            getView()
                .showTipNotification(ResManager.loadKDString("本方案不需要配置参数。",
                    "EntityTraceConfigPlugin_0", BOS_ENTITY_TRACE));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(listenScheme.getSettingFormId());
            // The setting form gets the row's current parameter string under schemeparam, and its
            // return value comes back through closedCallBack.
            showParameter.getCustomParams().put(CUSTPARAM_SCHEMEPARAM, paramValue);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_SCHEME_PARAM));
            getView().showForm(showParameter);
        }
    }

    private boolean isRealtime() {
        // The custom parameter is cast to String; a blank value means background mode, and
        // Boolean.parseBoolean counts only a case-insensitive "true" as realtime.
        String realtime = (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_REALTIME);
        if (StringUtils.isBlank(realtime)) {
            return false;
        }
        return Boolean.parseBoolean(realtime);
    }
}
