/*
 * Builds a fixed catalogue of trace listener schemes once and serves it two ways: as a list in
 * build order and as a lookup by scheme id. Both views are filled together inside the synchronized
 * loadSchemes on the first call to load or get, and are then reused for the life of the class.
 * Each factory method fills one ListenScheme with constant values. Only the entry-row and
 * plugin-audit schemes name a system property, so only they can ever get a non-null result from
 * ListenScheme.getListenerParamByMC.
 */
package kd.bos.entity.trace.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ListenSchemeLoader {

    /**
     * Assigned only inside loadSchemes, after the map is complete; volatile so get can test it
     * without taking the lock.
     */
    private static volatile Map<String, ListenScheme> listenSchemeMap;
    /**
     * Guarded by the lock on loadSchemes; null until the first load.
     */
    private static List<ListenScheme> listenSchemeList;

    private ListenSchemeLoader() {
    }

    /**
     * Returns a fresh ArrayList each time, so callers may add, remove or sort without touching the
     * cached list. The ListenScheme objects inside are the shared ones, though, so a setter called
     * on one is seen by every caller.
     */
    public static List<ListenScheme> load() {
        return new ArrayList<>(loadSchemes());
    }

    /**
     * Triggers loading only when the map is still null; after that, lookups take no lock. An id
     * with no matching scheme returns null.
     */
    public static ListenScheme get(String schemeId) {
        if (listenSchemeMap == null) {
            loadSchemes();
        }
        return listenSchemeMap.get(schemeId);
    }

    /**
     * The null check runs under the class lock, so concurrent first callers build the catalogue
     * once, and later calls return the same list instance.
     */
    private static synchronized List<ListenScheme> loadSchemes() {
        if (listenSchemeList == null) {
            // Capacity matches the seven schemes added below. List order is build order, not seq
            // order: the seq values run 1, 1, 1, 90, 10, 11, 12.
            listenSchemeList = new ArrayList<>(7);
            listenSchemeList.add(createDynamicObjectSetScheme());
            listenSchemeList.add(createCallStockScheme());
            listenSchemeList.add(createMethodRunScheme());
            listenSchemeList.add(createExceptionScheme());
            listenSchemeList.add(createEntryRowScheme());
            listenSchemeList.add(createOpMessageScheme());
            listenSchemeList.add(createCallPluginAuditScheme());
            // Keyed by id. If two schemes shared an id, the map would keep only the later one
            // while the list kept both. The map is published only when full, so get() never
            // sees it partly filled.
            Map<String, ListenScheme> map = new HashMap<>(listenSchemeList.size());
            for (ListenScheme listenScheme : listenSchemeList) {
                map.put(listenScheme.getId(), listenScheme);
            }
            listenSchemeMap = map;
        }
        return listenSchemeList;
    }

    private static ListenScheme createDynamicObjectSetScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("DynamicObject_Set");
        scheme.setName(new LocaleString("字段值改动"));
        scheme.setDesc(new LocaleString("监听字段值的改动，在字段值改动时输出信息，列出字段原始值、最新值"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.DynamicObjectSetListener");
        scheme.setSettingFormId("bos_dynamicobjectsetparam");
        scheme.setRealtime(true);
        scheme.setDefSelected(true);
        // Shares seq 1 with the call-stock and method-run schemes, so sorting by seq alone does
        // not separate these three.
        scheme.setSeq(1);
        return scheme;
    }

    private static ListenScheme createCallStockScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("CallStock");
        scheme.setName(new LocaleString("代码调用消耗"));
        scheme.setDesc(new LocaleString("监听代码调用的消耗，处理超过一定时长，输出报告"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.CallStockListener");
        scheme.setSettingFormId("bos_et_callstocklistener");
        scheme.setRealtime(true);
        scheme.setDefSelected(false);
        scheme.setSeq(1);
        return scheme;
    }

    private static ListenScheme createMethodRunScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("MethodRun");
        scheme.setName(new LocaleString("方法执行监听"));
        scheme.setDesc(new LocaleString("监听指定方法的执行，输出执行参数和过程变量值"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.MethodListener");
        scheme.setSettingFormId("bos_et_methodlistener");
        scheme.setRealtime(true);
        scheme.setDefSelected(false);
        scheme.setSeq(1);
        return scheme;
    }

    private static ListenScheme createExceptionScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("KDErrorListener");
        scheme.setName(new LocaleString("异常监听"));
        scheme.setDesc(new LocaleString("监听运行中的异常，输出执行参数和过程变量值"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.KDErrorListener");
        // Empty setting form id; the operate-message scheme is the only other one set this way.
        scheme.setSettingFormId("");
        scheme.setRealtime(false);
        scheme.setDefSelected(true);
        scheme.setSeq(90);
        return scheme;
    }

    private static ListenScheme createEntryRowScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("EntryRowChange");
        scheme.setName(new LocaleString("分录行增删"));
        scheme.setDesc(new LocaleString("监听分录行增删改变，在分录行增删时输出信息"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.EntryRowChangeListener");
        scheme.setSettingFormId("bos_entryrowchangeparam");
        scheme.setRealtime(false);
        scheme.setDefSelected(false);
        scheme.setSeq(10);
        // Naming a system property is what lets getListenerParamByMC return a value for this
        // scheme. Schemes without one always get null there.
        scheme.setListenerParamMcName("bos.entitytrace.entryrowchange.param");
        return scheme;
    }


    private static ListenScheme createOpMessageScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("OperateMessageListener");
        scheme.setName(new LocaleString("操作提示监听"));
        scheme.setDesc(new LocaleString("监听操作过程中生成的提示信息"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.OperateMessageListener");
        scheme.setSettingFormId("");
        scheme.setRealtime(true);
        scheme.setDefSelected(false);
        scheme.setSeq(11);
        return scheme;
    }

    private static ListenScheme createCallPluginAuditScheme() {
        ListenScheme scheme = new ListenScheme();
        scheme.setId("CallPluginAudit");
        scheme.setName(new LocaleString("插件性能审计"));
        scheme.setDesc(new LocaleString("监听调用插件方法的消耗，处理超过一定时长，输出报告"));
        scheme.setListenerClass("kd.bos.entity.trace.listener.CallPluginAuditListener");
        scheme.setSettingFormId("bos_callpluginauditparam");
        scheme.setRealtime(false);
        scheme.setDefSelected(false);
        scheme.setSeq(12);
        // Like the entry-row scheme, this is switched on only through the named system property
        // and the listener's parameter check.
        scheme.setListenerParamMcName("bos.entitytrace.callpluginaudit.param");
        return scheme;
    }



}
