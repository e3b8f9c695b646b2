/*
 * Loads the saved "bos_entitytraceconfig" row for either realtime or background tracing, chosen by
 * the realtime flag. Both public methods go through loadConfig, which returns an unsaved new
 * object with only realtime set when no row is stored.
 */
package kd.bos.entity.trace.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取实体监控方案配置
 */
public class EntityTraceConfigReader {

    public static final String ENTITY_TRACE_CONFIG = "bos_entitytraceconfig";

    private EntityTraceConfigReader() {
    }

    /**
     * 实时监控配置
     */
    public static DynamicObject loadRealtimeConfig() {
        return loadConfig(true);
    }

    /**
     * 后台监控配置
     */
    public static DynamicObject loadBackGroundConfig() {
        return loadConfig(false);
    }

    /**
     * 取已保存的该类配置；没有时返回新配置，realtime 已设置，方案分录为空
     */
    private static DynamicObject loadConfig(boolean realtime) {
        // Reads only id, realtime and schemeentry. When more than one row matches, the first one
        // returned is used.
        DynamicObject[] configs = BusinessDataServiceHelper.load(ENTITY_TRACE_CONFIG, "id,realtime,schemeentry",
                new QFilter[]{new QFilter("realtime", "=", realtime)}, null);
        if (configs.length > 0) {
            return configs[0];
        }
        // The new object is not saved here; it has an empty scheme entry and realtime set so that
        // callers can handle it like a stored configuration.
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_TRACE_CONFIG));
        config.set("realtime", realtime);
        return config;
    }
}
