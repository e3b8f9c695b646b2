/*
 * Backs the privacy black-field management list. The default delete operation is cancelled and
 * replaced by a confirmation dialog. When the user confirms, selected rows pass a preset/ISV
 * check. Matching detail rows are deleted in the "sys" database, header rows left with no details
 * are deleted, and the list refreshes, notifies and writes an app log. The class also retitles the
 * add-new form, fills "_entry" columns from header values, and blocks opening without a license.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class PrivacyBlackManageListPlugin extends AbstractListPlugin {

	/**
	 * Form id used both by the preset/ISV query in validateISV and as the business object id of
	 * the app log.
	 */
	private static final String EntityKey_Manage = "privacy_blackfield_manage";
	private static final String T_Privacy_BlackField = "t_privacy_blackfield";
	private static final String T_Privacy_BlackFieldInfo = "t_privacy_blackfieldinfo";
	
	private static final String BarItem_Del = "baritem_delete";
	
	
	/**
	 * Every raw SQL statement in this class runs on this "sys" route.
	 */
	private DBRoute sysRoute = DBRoute.of("sys");
	private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";
	
	private static final String ADDNEW = "ADDNEW";
	
	private static final String CallBackId_doDelete = "doDelete";

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// The status enum's name is compared as a string, so only the add-new status changes the
		// caption.
		String status = e.getParameter().getStatus().name();
		if (ADDNEW.equals(status)) {
			e.getParameter().setCaption(ResManager.loadKDString("添加黑名单字段", "PrivacyBlackManageListPlugin_1", BOS_PRIVACY_PLUGIN, new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		
		// Only Donothing operations are handled; the delete button's key is matched
		// case-insensitively.
		if (args.getSource() instanceof Donothing) {
			Donothing op = (Donothing) args.getSource();
			
			String key = op.getOperateKey();
			//删除监听
			if (key.equalsIgnoreCase(BarItem_Del)) {
				
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CallBackId_doDelete, this);
				
				ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();

				// With nothing selected no dialog appears, but the operation is still cancelled
				// below, so the button does nothing.
				if (!selectedRows.isEmpty()) {

					// The selection count fills %d and %n inserts a line break; selecting 3 rows
					// puts 3 into the message.
					String message = String.format(ResManager.loadKDString("删除选中的%d条记录后将无法恢复，%n确定要删除该记录吗？","PrivacyBlackManageListPlugin_2",BOS_PRIVACY_PLUGIN, new Object[0]),selectedRows.size());

					this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,confirmCallBacks);
				}
				
				//取消默认删除行为
				args.setCancel(Boolean.TRUE);
			}
			
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();

		// Only the doDelete callback with a Yes result deletes; any other result or callback id
		// leaves data untouched.
		if (CallBackId_doDelete.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
			deleteByEntryRow();
		}
	}
	
	private void deleteByEntryRow() {
		
		// The selection is read again from the "billlistap" control when the dialog closes.
		BillList billList = this.getView().getControl("billlistap");
		
		//获取单据信息
		ListSelectedRowCollection rows = billList.getSelectedRows();
		
		// Header ids and entry ids go into sets, so two selected entries of one header contribute
		// a single fid.
		Set<Object> idSet = new HashSet<>(rows.size());
		
		Set<Object> entryIdSet = new HashSet<>(16);
		
		
		for(ListSelectedRow row: rows){
			
			Object fid = row.getPrimaryKeyValue();
			
			// One query per row; rejected rows are skipped and each one raises an error
			// notification.
			if(validateISV(fid)){
				Object entryId = row.getEntryPrimaryKeyValue();
			
				idSet.add(fid);
				entryIdSet.add(entryId);
			}
			
		}
		
		// If every row was rejected, nothing is executed and no success notice or log is written.
		if(idSet.isEmpty() || entryIdSet.isEmpty()){
			return ;
		}
		
		
		// Detail rows must be deleted before syncRemoveData, because it removes only headers with
		// no detail rows left.
		try (TXHandle tx = TX.requiresNew()) {
			// 根据选中行构造删除sql
			String deleteSql = getDeleteSql(idSet,entryIdSet);
			
			//删除黑名单字段明细
			DB.execute(sysRoute,deleteSql,toParams(idSet,entryIdSet));
			
			//同步删除黑名单字段
			syncRemoveData(idSet);
			
			// 重新刷新
			this.getView().invokeOperation("refresh");
			// 操作完成，显示提示
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","PrivacyBlackManageListPlugin_3",BOS_PRIVACY_PLUGIN, new Object[0]));
			
			
			//成功日志
			String msg = ResManager.loadKDString("删除成功","PrivacyBlackManageListPlugin_4",BOS_PRIVACY_PLUGIN, new Object[0]);
			addLog(msg);
		}
	}
	
	/**
	 * Fetches the log service from ServiceFactory and records one entry built from the current
	 * request context.
	 */
	private void addLog(String msg){
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = this.buildLogInfo(EntityKey_Manage, msg);
		logService.addLog(logInfo);
	}
	
	private AppLogInfo buildLogInfo(String formId, String msg){
		AppLogInfo logInfo = new AppLogInfo();
	    // The context user id is converted to Long for the log record.
	    logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
	    // The app id is looked up by the app number "privacy".
	    logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("privacy"));
	    logInfo.setBizObjID(formId);
	    logInfo.setOrgID(RequestContext.get().getOrgId());
	    logInfo.setOpTime(new Date());
	    logInfo.setClientType(RequestContext.get().getClient());
	    logInfo.setClientIP(RequestContext.get().getLoginIP());
	    logInfo.setOpName(ResManager.loadKDString("删除","PrivacyBlackManageListPlugin_5",BOS_PRIVACY_PLUGIN, new Object[0]));
	    logInfo.setOpDescription(msg);
	    return logInfo;
	}
	
	// 根据被删除黑名单字典主键，同步删除黑名单字段
	private void syncRemoveData(Set idSet) {

		// Yields one "?" per id, or null for an empty set, in which case nothing is queried.
		String idStr = inConvert(idSet);
		if (StringUtils.isEmpty(idStr)) {
			return;
		}
		// 找到要删除的主键Id
		String sql = String.format("select fid,fentryid from %s where fid in (%s)",T_Privacy_BlackFieldInfo, idStr);

		// Starts from every requested id and drops each fid still found; e.g. idSet {1,2} with
		// info rows left for 1 gives [2]. Comparison is by string because both the bound
		// parameters and rs.getString are strings.
		List<Object> deleteIds = DB.query(sysRoute, sql, toParams(idSet), rs -> {
			List<Object> list = new ArrayList<>(idSet);

			while (rs.next()) {
				// Ids that still have info rows are left out of the blackfield delete.
				String fid = rs.getString("fid");
				list.removeIf(id -> String.valueOf(id).equals(fid));
			}
			return list;
		});
		// When every id still has detail rows the list is empty and no header is deleted.
		String deleteIdStr = inConvert(deleteIds);
		if(StringUtils.isNotEmpty(deleteIdStr)){
			// 批量删除黑名单字段
			String delSql = String.format("delete from %s where fid in (%s)",T_Privacy_BlackField, deleteIdStr);
			DB.execute(sysRoute, delSql, toParams(deleteIds));
		}
	}

	/**
	 * Flattens the groups in order into string parameters; the order must match the placeholders,
	 * e.g. fid placeholders first, then fentryid, as getDeleteSql builds them.
	 */
	private Object[] toParams(Collection... groups) {
		List<Object> params = new ArrayList<>();
		for (Collection group : groups) {
			for (Object value : group) {
				params.add(String.valueOf(value));
			}
		}
		return params.toArray();
	}

	/**
	 * Builds one "?" per element and strips the trailing comma: 3 ids give "?,?,?". Returns null
	 * for a null or empty collection.
	 */
	private String inConvert(Collection ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (Object id : ids) {
			builder.append("?,");
		}
		int len = builder.length();
		return len > 0 ? builder.substring(0, len - 1) : null;
	}
	
	/**
	 * Returns true for a non-preset record, or a preset one whose isv equals the current ISV id.
	 * Returns false with an error notice for another ISV's preset record, and false silently when
	 * no record has this id.
	 */
	private boolean validateISV(Object fid){
	
		QFilter filter = new QFilter("id","=",fid);
		QFilter[] filters = new QFilter[]{filter};
		String selectFields = "system_preset,isv";
		
		DynamicObject obj = QueryServiceHelper.queryOne(EntityKey_Manage, selectFields, filters);
		
		if(obj != null){
			
			boolean preset = obj.getBoolean("system_preset");
			
			if(!preset){
				return true;
			}else{
				
				String isv = obj.getString("isv");
				
				String currentISV = ISVServiceHelper.getISVInfo().getId();
				
				if(StringUtils.equals(isv, currentISV)){ 
					return true;
				}else {
					//给出提示信息
					this.getView().showErrorNotification(ResManager.loadKDString("系统预置字段不可删除。","PrivacyBlackManageListPlugin_0",BOS_PRIVACY_PLUGIN, new Object[0]));
					return false;
				}
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Callers must pass non-empty sets, or substring(0, -1) would throw. For ids {10,11} and
	 * entries {5} the result ends in "fid in (?,?) and fentryid in (?)".
	 */
	private String getDeleteSql(Set idSet,Set entryIdSet) {
		//构造sql
		StringBuilder ids = new StringBuilder();
		for(Object id : idSet){
			ids.append("?");
			ids.append(",");
		}
		StringBuilder entryIds = new StringBuilder();
		for(Object entryId : entryIdSet){
			entryIds.append("?");
			entryIds.append(",");
		}
		
		int iLen = ids.length();
		int eLen = entryIds.length();
		
		return "delete from t_privacy_blackfieldinfo where fid in ("+ids.substring(0,iLen-1) +") and fentryid in ("+ entryIds.substring(0,eLen-1)+")";
	}
	
	

	@Override
	public void packageData(PackageDataEvent e) {
		// Entry-level list columns show the matching header value, e.g. "creater_entry.name" gets
		// the row's "creater.name"; other columns keep dataKey "" and are left alone.
		ColumnDesc columnDesc = (ColumnDesc) e.getSource();
		String colKey = columnDesc.getKey();
		String dataKey = "";
		switch (colKey) {
		case "control_strategy_entry":
			dataKey = "control_strategy";
			break;
		case "system_preset_entry":
			dataKey = "system_preset";
			break;

		case "entity_basedata_entry.number":
			dataKey = "entity_basedata.number";
			break;
		case "entity_basedata_entry.name":
			dataKey = "entity_basedata.name";
			break;
			
		case "app_basedata_entry.number":
			dataKey = "app_basedata.number";
			break;
		case "app_basedata_entry.name":
			dataKey = "app_basedata.name";
			break;
			
		case "creater_entry.name":
			dataKey = "creater.name";
			break;
		case "createdate_entry":
			dataKey = "createdate";
			break;
		case "modifier_entry.name":
			dataKey = "modifier.name";
			break;
		case "modifydate_entry":
			dataKey = "modifydate";
			break;

		default:
			break;
		}

		if (StringUtils.isNotBlank(dataKey)) {
			e.setFormatValue(e.getRowData().get(dataKey));
			}
		super.packageData(e);
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// A null result or a valid license lets the form open; otherwise opening is cancelled with
		// the license message.
		LicenseCheckResult checkResult =PrivacyPluginUtil.getLicenseCheckResult();
	    if (checkResult == null || checkResult.getHasLicense()) {
	        return;
	     }
	    e.setCancel(true);
	    e.setCancelMessage(checkResult.getMsg());
	}
	
}
