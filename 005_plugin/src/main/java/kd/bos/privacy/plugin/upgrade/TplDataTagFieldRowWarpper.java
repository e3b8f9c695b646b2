/*
 * Read-only view over a DynamicObject row of a data-tag field template. Each getter returns one
 * named column through getString, with no defaulting, so a null value passes straight through.
 * toString renders the key columns as multi-line text.
 */
package kd.bos.privacy.plugin.upgrade;

import kd.bos.dataentity.entity.DynamicObject;

public class TplDataTagFieldRowWarpper {

    /**
     * Only the reference is held, and getters read it on each call, so they reflect the row's
     * current values.
     */
    private DynamicObject obj;

    public TplDataTagFieldRowWarpper(DynamicObject obj) {
        this.obj = obj;
    }

    public String getFieldKey() {
        return this.obj.getString("ffield_ident");
    }

    public String getFieldTitle() {
        return this.obj.getString("ffield_desc");
    }

    public String getEntityTitle() {
        return this.obj.getString("fentity_name");
    }

    public String getAppTitle() {
        return this.obj.getString("fapp_name");
    }

    public String getFieldType() {
        return this.obj.getString("ffield_type");
    }

    public String getCloudTitle() {
        return this.obj.getString("fcloud_name");
    }

    public String getFieldName() {
        return this.obj.getString("ffield_name");
    }

    public String getTableName() {
        return this.obj.getString("ftable_name");
    }

    public String getCloudNumber() {
        return this.obj.getString("fcloud_number");
    }

    public String getAppNumber() {
        return this.obj.getString("fapp_number");
    }

    public String getEntityNumber() {
        return obj.getString("fentity_number");
    }

    /**
     * Unlike the encrypt wrapper's getAppRoute, this returns null as-is when approute is unset.
     */
    public String getAppRoute() {
        return this.obj.getString("approute");
    }

    @Override
    public String toString() {
        // The output is a header followed by five "Key : value" lines, each ending in CRLF, for
        // example "EntityNumber : abc". A null column prints as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("TplDataTagFieldRow:").append("\r\n")
                .append(String.format("%s : %s", "EntryPkId", obj.getPkValue())).append("\r\n")
                .append(String.format("%s : %s", "EntityNumber", getEntityNumber())).append("\r\n")
                .append(String.format("%s : %s", "FieldKey", getFieldKey())).append("\r\n")
                .append(String.format("%s : %s", "TableName", getTableName())).append("\r\n")
                .append(String.format("%s : %s", "FieldName", getFieldName())).append("\r\n");
        return builder.toString();
    }

}
