/*
 * Describes one trace listener option (id, localized name and description, listener class name,
 * settings form, flags and order) and decides at runtime whether its listener is switched on
 * through a JVM system property. getListenerParamByMC reads the property named by
 * listenerParamMcName and builds the listener through createListener. It then passes the
 * property's "param" part to the listener's own check. The raw property string is returned only
 * when every step passes; every other outcome yields null.
 */
package kd.bos.entity.trace.scheme;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.trace.config.EntityTraceDbInitializer;
import kd.bos.entity.trace.listener.IListenerParamCheck;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ListenScheme {

    private static final Log log = LogFactory.getLog(EntityTraceDbInitializer.class);

    private static final String ENABLE = "enable";
    private static final String PARAM = "param";

    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String listenerClass;
    private String settingFormId;
    private boolean realtime;
    private boolean defSelected;
    private int seq;
    private String listenerParamMcName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public String getListenerClass() {
        return listenerClass;
    }

    public void setListenerClass(String listenerClass) {
        this.listenerClass = listenerClass;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isDefSelected() {
        return defSelected;
    }

    public void setDefSelected(boolean defSelected) {
        this.defSelected = defSelected;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getListenerParamMcName() {
        return listenerParamMcName;
    }

    public void setListenerParamMcName(String listenerParamMcName) {
        this.listenerParamMcName = listenerParamMcName;
    }

    /**
     * Returns the whole property value, not just its "param" part. For example, a property of
     * {"enable":true,"param":{...}} is returned unchanged once the listener accepts the serialized
     * param object. A new listener instance is created on every call, so the check shares no state
     * with any running listener.
     */
    public String getListenerParamByMC(){
        // 如果未设置 系统参数mc name，返回null，代表未启用监听器
        if (StringUtils.isEmpty(listenerParamMcName)) {
            return null;
        }
        // 如果配置的系统参数mc name 不存在，返回null，代表未启用监听器
        String listenerParam = System.getProperty(listenerParamMcName);
        if (StringUtils.isEmpty(listenerParam)) {
            return null;
        }
        // 如果监听器实现类不存在，返回null，代表未启用监听器
        EntityTraceListener listener = createListener(listenerClass);
        if (listener == null) {
            return null;
        }
        // 如果监听器不支持参数校验，返回null
        if (!(listener instanceof IListenerParamCheck)) {
            return null;
        }

        try {
            // 如果监听器的启用标识为false，说明是禁用状态
            Map paramMap = SerializationUtils.fromJsonString(listenerParam, Map.class);
            // A missing enable key counts as false. A value that is not a Boolean makes the cast
            // throw, and the catch below turns that into null.
            boolean enable = paramMap.get(ENABLE) == null ? false : (boolean)paramMap.get(ENABLE);
            if (!enable || paramMap.get(PARAM) == null) {
                return null;
            }

            // 如果监听器属性参数为空，说明是禁用状态
            String paramStr = SerializationUtils.toJsonString(paramMap.get(PARAM));
            if (StringUtils.isBlank(paramStr)) {
                return null;
            }

            // 如果监听器参数有问题，说明是禁用状态
            boolean checkResult = ((IListenerParamCheck) listener).checkListenerParamValid(paramStr);
            if(!checkResult){
                return null;
            }
            return listenerParam;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Any failure to load, instantiate or cast the class is logged and reported as null, which
     * getListenerParamByMC treats as disabled.
     */
    private EntityTraceListener createListener(String className) {
        try {
            return (EntityTraceListener) TypesContainer.createInstance(className);
        } catch (Exception exp) {
            log.error(exp);
            return null;
        }
    }

}
