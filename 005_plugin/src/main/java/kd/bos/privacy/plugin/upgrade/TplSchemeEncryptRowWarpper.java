/*
 * Read-only view over a DynamicObject row of an encrypt template. Its columns carry the fencrypt_
 * prefix, which matches the fencrypt_entity_number filter on t_privacy_encrypt_tpl in
 * ShowUpgradeGuidePlugin. Getters return raw getString values, except getAppRoute, which turns
 * null into "". toString lists the identifying columns and the route for logging.
 */
package kd.bos.privacy.plugin.upgrade;

import kd.bos.dataentity.entity.DynamicObject;

public class TplSchemeEncryptRowWarpper {

    /**
     * Held by reference, and values are read at call time.
     */
    private DynamicObject obj;

    public TplSchemeEncryptRowWarpper(DynamicObject obj) {
        this.obj = obj;
    }

    public String getTableName() {
        return this.obj.getString("fencrypt_table_name");
    }

    public String getFieldName() {
        return this.obj.getString("fencrypt_field_name");
    }

    public String getEntityNumber() {
        return this.obj.getString("fencrypt_entity_number");
    }

    public String getFieldKey() {
        return this.obj.getString("fencrypt_field_ident");
    }
    
    public String getCloudNumber() {
        return this.obj.getString("fencrypt_cloud_number");
    }

    public String getAppNumber() {
        return this.obj.getString("fencrypt_app_number");
    }
    public String getFieldTitle() {
        return this.obj.getString("fencrypt_field_desc");
    }
    /**
     * The algorithm and version are raw column text, with no parsing or validation here.
     */
    public String getEncryptAlgorithm() {
        return this.obj.getString("fencrypt_algorithm");
    }
    public String getEncryptVersion() {
        return this.obj.getString("fencrypt_version");
    }
    public String getFieldType() {
        return this.obj.getString("fencrypt_field_type");
    }

    public String getEntityTitle() {
        return this.obj.getString("fencrypt_entity_name");
    }

    public String getAppTitle() {
        return this.obj.getString("fencrypt_app_name");
    }

    public String getCloudTitle() {
        return this.obj.getString("fencrypt_cloud_name");
    }

    /**
     * Null approute becomes "", so the toString line and callers never see null. For example, an
     * unset route prints as "DBROute : ".
     */
    public String getAppRoute() {
        String route = this.obj.getString("approute");
        return route == null ? "" : route;
    }

    @Override
    public String toString() {
        // Six CRLF-terminated lines: a header, then the primary key, entity, field key, table,
        // field and route.
        StringBuilder builder = new StringBuilder();
        builder.append("TplSchemeEncryptRow:").append("\r\n")
                .append(String.format("%s : %s", "EntryPkId", obj.getPkValue())).append("\r\n")
                .append(String.format("%s : %s", "EntityNumber", getEntityNumber())).append("\r\n")
                .append(String.format("%s : %s", "FieldKey", getFieldKey())).append("\r\n")
                .append(String.format("%s : %s", "TableName", getTableName())).append("\r\n")
                .append(String.format("%s : %s", "FieldName", getFieldName())).append("\r\n")
                .append(String.format("%s : %s", "DBROute", getAppRoute())).append("\r\n");
        return builder.toString();
    }
}
