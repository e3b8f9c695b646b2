-- Tables of the privacy plug-ins (route "sys"), only the columns the code uses; the first three
-- also keep what the label and blacklist forms save (the forms' aliases).
CREATE TABLE IF NOT EXISTS t_privacy_data_tag_fields (fid BIGINT, fentryid BIGINT, fseq INT, fentity_number VARCHAR(100),
  ffield_ident VARCHAR(100), ffield_desc VARCHAR(255), ffield_name VARCHAR(255), ftable_name VARCHAR(100), ffield_type INT,
  fentity_name VARCHAR(255), fapp_name VARCHAR(255), fapp_number VARCHAR(100), fcloud_name VARCHAR(255),
  fcloud_number VARCHAR(100), fapproute VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_privacy_desen_rules (fid BIGINT, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_privacy_blackfield (fid BIGINT, fentity_name VARCHAR(255), fisv VARCHAR(100),
  fcontrol_strategy VARCHAR(10), fsystem_preset BOOLEAN, fentity_basedata VARCHAR(100), fapp_basedata VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_privacy_blackfieldinfo (fid BIGINT, fentryid BIGINT, fseq INT, ffield_iden VARCHAR(100),
  ffield_name VARCHAR(255), ffield_type VARCHAR(100), ffield_strategy VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_privacy_upgradeprotocol (fid BIGINT, fuserid BIGINT, fdata TEXT, fstatus CHAR(1), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_privacy_upgrade_task (fid BIGINT, fnotifier BIGINT, fmsgchannels VARCHAR(255), fstarttime TIMESTAMP, falgorithm VARCHAR(100), fstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_privacy_desen_tpl (fentryid BIGINT, fdense_entity_number VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_privacy_encrypt_tpl (fentryid BIGINT, fencrypt_entity_number VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_privacy_upgrade_history (ftplentryrowid BIGINT, fstatus CHAR(1), fdatatype CHAR(1));
CREATE TABLE IF NOT EXISTS t_privacy_data_field_tpl (fid BIGINT, fentity_number VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_privacy_data_tag_tpl (fid BIGINT, ftype CHAR(1));
