// Stand-in for the platform: a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private String name;
    private LocaleString displayName;
    private String alias;
    private IDataEntityType parent;
    private int privacyType;
    private boolean encrypt;

    public void init(String name, String displayName, String alias, int privacyType, boolean encrypt) {
        this.name = name;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.alias = alias;
        this.privacyType = privacyType;
        this.encrypt = encrypt;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public int getPrivacyType() {
        return privacyType;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * This stub gives 0L for a property named "id" and null for every other property. On the
     * platform, a property takes its default from its metadata.
     */
    public Object getDefaultValue() {
        return "id".equals(name) ? Long.valueOf(0) : null;
    }
}
