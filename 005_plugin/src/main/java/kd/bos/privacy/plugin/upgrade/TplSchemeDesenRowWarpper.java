/*
 * Read-only view over a DynamicObject row of a desensitize template. Its columns carry the fdense_
 * prefix, the same prefix as fdense_entity_number, which ShowUpgradeGuidePlugin filters on in
 * t_privacy_desen_tpl. Getters return raw getString values except getLocaleId, which maps null to
 * an empty string. toString renders the identifying columns plus the locale as CRLF-separated
 * lines.
 */
package kd.bos.privacy.plugin.upgrade;

import kd.bos.dataentity.entity.DynamicObject;

public class TplSchemeDesenRowWarpper {

    /**
     * Held by reference, and each getter reads it on demand.
     */
    private DynamicObject obj;

    public TplSchemeDesenRowWarpper(DynamicObject obj) {
        this.obj = obj;
    }

    public String getEntityNumber() {
        return this.obj.getString("fdense_entity_number");
    }

    public String getFieldKey() {
        return this.obj.getString("fdense_field_ident");
    }

    public String getAppNumber() {
        return this.obj.getString("fdense_app_number");
    }

    public String getCloudNumber() {
        return this.obj.getString("fdense_cloud_number");
    }

    public String getFieldName() {
        return this.obj.getString("fdense_field_name");
    }

    public String getFdesensitizeRule() {
        return this.obj.getString("fdesensitize_rule");
    }

    /**
     * Returns the raw locale column, which may be null. getLocaleId reads the same column but
     * substitutes "".
     */
    public String getFdensefieldlocale() {
        return this.obj.getString("fdensefieldlocale");
    }

    public String getFieldType() {
        return this.obj.getString("fdense_field_type");
    }

    public String getFdesensitizeType() {
        return this.obj.getString("fdesensitize_type");
    }
    
    public String getFplugin() {
        return this.obj.getString("fplugin");
    }

    public String getTableName() {
        return this.obj.getString("fdense_table_name");
    }

    public String getFieldTitle() {
        return this.obj.getString("fdense_field_desc");
    }

    public String getEntityTitle() {
        return this.obj.getString("fdense_entity_name");
    }

    public String getAppTitle() {
        return this.obj.getString("fdense_app_name");
    }

    public String getCloudTitle() {
        return this.obj.getString("fdense_cloud_name");
    }

    /**
     * Null becomes "", so callers can compare or concatenate the locale without a null check. For
     * example, an unset locale yields "", not null.
     */
    public String getLocaleId() {
        String locale = this.obj.getString("fdensefieldlocale");
        return locale == null ? "" : locale;
    }

    /**
     * The LocaleId line uses getLocaleId, so a missing locale prints as an empty value rather than
     * "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TplSchemeDesenRow:").append("\r\n")
                .append(String.format("%s : %s", "EntryPkId", obj.getPkValue())).append("\r\n")
                .append(String.format("%s : %s", "EntityNumber", getEntityNumber())).append("\r\n")
                .append(String.format("%s : %s", "FieldKey", getFieldKey())).append("\r\n")
                .append(String.format("%s : %s", "TableName", getTableName())).append("\r\n")
                .append(String.format("%s : %s", "FieldName", getFieldName())).append("\r\n")
                .append(String.format("%s : %s", "LocaleId", getLocaleId())).append("\r\n");
        return builder.toString();
    }
}
