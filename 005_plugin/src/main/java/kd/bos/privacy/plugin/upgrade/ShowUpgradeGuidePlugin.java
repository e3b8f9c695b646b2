/*
 * Decides which portal form, if any, guides an administrator through the privacy template upgrade.
 * It returns null when UpgradeUtils reports the upgrade disabled, or when no template entity also
 * exists in form metadata. Otherwise it returns a PortalFormShowInfo that stays hidden unless all
 * of these hold: the user is an administrator, no waiting task exists, and a desensitize or
 * encrypt template entry has no matching history row. getExistEntity supplies the entity numbers
 * that limit both template queries.
 */
package kd.bos.privacy.plugin.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.model.PortalFormShowInfo;
import kd.bos.portal.service.IExtPrivacyStatementService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ShowUpgradeGuidePlugin implements IExtPrivacyStatementService {

	private static final Log log = LogFactory.getLog(ShowUpgradeGuidePlugin.class);

	@Override
	public PortalFormShowInfo getExtPsmtFormShowInfo() {
		// A disabled upgrade returns null rather than a hidden-form info object.
		if(!UpgradeUtils.isEnableUpgrade()){
			return null;
		}
		long userId = RequestContext.get().getCurrUserId();
		// User id 1 counts as super admin here, on its own, apart from the admin-type lookup on
		// the next line.
		boolean isSuperAdmin = userId == 1;
		boolean isBizAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), AdminType.Administrator);
		PortalFormShowInfo showInfo = new PortalFormShowInfo();
		// Hidden by default, so each early return below yields a form that is not shown.
		showInfo.setIsShowForm(false);
		if(!isBizAdmin && !isSuperAdmin){
			return showInfo;
		}
		// While UpgradeUtils reports a waiting task, no guide form is offered.
		if(UpgradeUtils.existWaitingExecTask()){
			showInfo.setIsShowForm(false);
			log.info("exist upgrade_schedule");
			return showInfo;
		}
		List<String> entityNumber = getExistEntity();
		SqlBuilder desensSql = new SqlBuilder();
		// With no entity numbers this returns null, and appendIn is never given an empty array.
		if(entityNumber.isEmpty()){
			log.info("filter tag_tpl entityNumber, result is null");
			return null;
		}
		// Selects desensitize template entries whose id is absent from history rows with fstatus
		// '1' and fdatatype '1'. The trailing "and" is completed by the appendIn below.
		desensSql.append("select fentryid from t_privacy_desen_tpl where fentryid not in (select ftplentryrowid from t_privacy_upgrade_history where fstatus = '1' and fdatatype = '1') and ");
		desensSql.appendIn("fdense_entity_number",entityNumber.toArray());
		// ResultSet::next is true as soon as one row exists, so only existence is checked and no
		// rows are read.
		boolean exist = DB.query(DBRoute.of("sys"), desensSql, ResultSet::next);
		// Encrypt templates are queried only when no desensitize entry is pending. They use the
		// same pattern, with fdatatype '2'.
		if(!exist){
			SqlBuilder encryptSql = new SqlBuilder();
			encryptSql.append("select fentryid from t_privacy_encrypt_tpl where fentryid not in (select ftplentryrowid from t_privacy_upgrade_history where fstatus = '1' and fdatatype ='2') and ");
			encryptSql.appendIn("fencrypt_entity_number",entityNumber.toArray());
			exist =  DB.query(DBRoute.of("sys"), encryptSql, ResultSet::next);
		}
		if(exist){
			// For example, if user 1 has an agreement it gets "privacy_autoupgrade", otherwise
			// "privacy_upgradeagreement". Another administrator always gets "privacy_upgradetips".
			if(isSuperAdmin){
				showInfo.setIsShowForm(true);
				if(UpgradeUtils.existAgreement()){
					showInfo.setFormId("privacy_autoupgrade");
				}else{
					showInfo.setFormId("privacy_upgradeagreement");
				}
			}else if(isBizAdmin){
				showInfo.setIsShowForm(true);
				showInfo.setFormId("privacy_upgradetips");
			}
		}else{
			showInfo.setIsShowForm(false);
		}
		return showInfo;
	}

	@SuppressWarnings("unchecked")
	private List<String> getExistEntity(){
		// Distinct entity numbers of field templates joined to tags with ftype '1'. Blank numbers
		// are dropped while the rows are read.
		String sql = "select distinct a.fentity_number from t_privacy_data_field_tpl a inner join t_privacy_data_tag_tpl b on a.fid = b.fid where b.ftype = '1'";
		List<String> nums = DB.query(DBRoute.of("sys"), sql, rs -> {
			List<String> ret = new ArrayList<>(10);
			while (rs.next()) {
				String num = rs.getString(1);
				if (StringUtils.isNotBlank(num)) {
					ret.add(num);
				}
			}
			return ret;
		});
		if(nums.isEmpty()){
			return Collections.emptyList();
		}
		List<String> existsEntityNumber = new ArrayList<>(nums.size());
		// Keeps only the numbers that have a bos_formmeta row, so template entities without form
		// metadata are excluded. try-with-resources closes the DataSet.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "bos_formmeta", "id,number", new QFilter[]{new QFilter("number","in", nums)}, null)) {
			while(ds.hasNext()){
				Row row = ds.next();
				existsEntityNumber.add(row.getString("number"));
			}
		}
		return existsEntityNumber;
	}
}
