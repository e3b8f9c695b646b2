/*
 * Backs a SQL query analyzer form. Toolbar operations go through beforeDoOperation, which sets
 * mode flags, a tab counter and an operation code, then calls execute, transKSQL or a method that
 * rewrites the editor text. execute splits the editor text into statements and logs each one as a
 * history row. It runs system-table, sensitive-column and injection checks plus a time-limited
 * trial query, then opens a result, error or inspection tab per statement. Every opened tab's page
 * id is appended to a semicolon-joined string in the page cache, which resetExecute later reads to
 * close those tabs. Table and column names for the chosen route are queried, cached per route in
 * the page cache and pushed to the SQL editor as autocomplete hints.
 */
package kd.bos.form.plugin.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.QueryTimeout;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.engine.jdbc.internal.DDLFormatterImpl;

/**
 * Listens for toolbar clicks, history-row clicks, result-tab closing and editor hint requests. The
 * mode flags below are set by beforeDoOperation and read by execute, CreateNewResultPage and
 * selectExecuteQuery, so they must be set before execute runs.
 */
public class SQLQueryAnalyzerPlugin
		extends AbstractFormPlugin
		implements ClickListener, RowClickEventListener, TabCloseListener,CodeEditListener {
	/**
	 * Limit handed to DB.timeout in selectDBbySql; the timeout message reports it as seconds.
	 */
	private static final int timeout = 60;
	private static final String NO_USE_KSQL = "没有可使用的KSQL语句。";
	private static final String NO_USE_SQL = "没有可使用的SQL语句。";
	private static final String LINE_FEED = "\r\n";
	private static final Log log = LogFactory.getLog(SQLQueryAnalyzerPlugin.class);
	/**
	 * Marks a statement as native SQL. selectExecuteQuery adds it when dialect is true, and every
	 * metadata query builder below adds it always.
	 */
	private static final String PREFIX_DIALECT = "/*dialect*/";
	private static final String HAVE_SYSTEM_TABLE="查询语句中包含数据库系统自带的表，查询语句禁止执行.";
	private static final String HAVE_SQL_INJECTION="sql语句中有注入风险，取消操作。";
	private static final String SPLIT_FLAG = ";";
	private static final String PAGE_ID = "pageId";
	private static final String ENTER_LINE = "\n";
	/**
	 * Formatted with the database user by filterSensitiveInfo; it matches a bracketed fragment
	 * holding user@ followed by a dotted four-part number, so the whole bracket can be cut from
	 * error text.
	 */
	private static final String REGEX_TEMPLATE_DATABASE="\\[.*%s@(\\d{1,3}\\.){3}\\d{1,3}.*\\]";
	/**
	 * Second pattern for filterSensitiveInfo: the quoted user, an @, then a quoted dotted
	 * four-part number.
	 */
	private static final String REGEX_TEMPLATE_SERVICE="'%s'@'(\\d{1,3}\\.){3}\\d{1,3}'";
	private static final String RESULT_GRID="bd_ksql_result_grid";
	private static final String RESULT_TAB_KEY="resulttab";
	private static final String INFORMATION_TEXTAREA = "infomationtextarea";
	private static final String RESULT_AREA="bd_ksql_result_area";
	private static final String TEXT_DBROUTE="dbroute";
	private static final String TEXTAREA_SQLAREA="sqlarea";
	/**
	 * Running log shown in the information text area; execute, transKSQL and the check methods
	 * append to it, and resetExecute swaps in an empty builder.
	 */
	private StringBuilder informationBuilder = new StringBuilder();
	private final static String BOS_FORM_BUSINESS = "bos-form-business";
	/**
	 * Page-cache key naming the tab that execute and transKSQL activate at the end; each opened
	 * page overwrites it, and the value tabpageap_info points at the information tab.
	 */
	private static final String SHOWPAGEID = "showPageId";
	private static final String ENTRY_ENTITY_HIS="entryentity_his";
	private static final String ENTRY_DIALECTENABLE="dialectenable_entry";
	private static final String ENTRY_SQL="sql_entry";
	/**
	 * Format of the page-cache key holding one route's JSON table list, e.g. tablelist_sys for
	 * route sys.
	 */
	private static final String TABLELISTCACHE="tablelist_%s";
	private static final String TABLECOLUMNSCACHE="tablecolumns_%s";

	/**
	 * Mode flags: execute tests them in the order explain, table structure, table index, generate
	 * select, select, inspect, and CreateNewResultPage reads them to pick a tab caption.
	 */
	private boolean  isSelect = false;
	private boolean  isExplain = false;
	private boolean  isTableIndex = false;
	private boolean  isTableStructure = false;
	private boolean  isTableSelectSql = false;
	private boolean  isInspect  = false;
	/**
	 * Zero-based count of tabs opened in this run; the show methods add one for the caption, so 0
	 * gives a caption ending in (1), and callers post-increment it.
	 */
	int showTab = 0;
	/**
	 * When true, selectExecuteQuery prefixes PREFIX_DIALECT; each history row stores this value in
	 * its dialect column.
	 */
	boolean  dialect =  true ;
	/**
	 * Operation code written to the history row's executetype column, "1" to "7" depending on the
	 * button that started the run.
	 */
	String executetype = "";

	/**
	 * Hooks the toolbar, history grid rows, closing of result tabs and the editor's custom hint
	 * requests (answered by customHints) to this plugin.
	 */
	public void registerListener( EventObject e )
	{
		super.registerListener( e );
		this.addItemClickListeners( new String[] { "toolbarap" } );
		EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY_HIS);
		entryGrid.addRowClickListener(this);
		Tab tab = getView().getControl(RESULT_TAB_KEY);
		tab.addTabCloseListener(this);
		CodeEdit codeEdit = getControl(TEXTAREA_SQLAREA);
		codeEdit.addCustomHintsListerner(this);
	}

	/**
	 * Maps each toolbar operation key to a mode. Plain run keys call resetExecute, which closes
	 * earlier result tabs, and restart tab numbering at 0. The new-tab keys keep existing tabs and
	 * number from the count of cached page ids, so two open tabs make the next caption (3). The
	 * KSQL keys and the inspect key clear dialect; the dialect keys set it.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		if (StringUtils.equals("button_ksql_code_child", operate.getOperateKey())){
			// Must run before tab numbering is set, so the old page ids are gone and the fresh run
			// starts at zero.
			resetExecute();
			isSelect = true;
			showTab = 0;
			dialect = false;
			executetype = "1";
			execute();
		}else if (StringUtils.equals("button_ksql_new_code_child", operate.getOperateKey())){
			isSelect = true;
			dialect = false;
			executetype = "1";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_dialect_sql_code_child", operate.getOperateKey())){
			resetExecute();
			isSelect = true;
			showTab = 0;
			dialect = true;
			executetype = "2";
			execute();
		}else if (StringUtils.equals("button_dialect_sql_new_code_child", operate.getOperateKey())){
			isSelect = true;
			dialect = true;
			executetype = "2";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_explain_sql_code_child", operate.getOperateKey())){
			isExplain = true;
			executetype = "3";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_table_index_code_child", operate.getOperateKey())){
			isTableIndex = true;
			executetype = "4";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_translate_sql_code_child", operate.getOperateKey())){
			// Translation does not go through execute; transKSQL writes its own history row and
			// output tab.
			showTab = getAllCachedPageIds().size();
			executetype = "5";
			transKSQL();
		}else if (StringUtils.equals("button_table_definition_code_child", operate.getOperateKey())){
			isTableStructure = true;
			executetype = "6";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_isannotated_code_child", operate.getOperateKey())){
			// Comment toggling and formatting only rewrite the editor text and record no history
			// row.
			isAnnotated();
		}else if (StringUtils.equals("button_format_sql_code_child", operate.getOperateKey())){
			formateSql();
		}else if (StringUtils.equals("button_table_select_sql_code_child", operate.getOperateKey())){
			isTableSelectSql = true;
			executetype = "7";
			showTab = getAllCachedPageIds().size();
			execute();
		}else if (StringUtils.equals("button_fireinspect_child",operate.getOperateKey())){
			executetype = "7";
			isInspect = true;
			dialect = false;
			showTab = getAllCachedPageIds().size();
			execute();
		}
	}

	/**
	 * 执行sql语句
	 */
	private void execute() {
		// Runs each statement of the selected or whole editor text against the chosen route. Each
		// statement gets a history row at the top, marked result 1 first and changed to 2 on
		// failure or when unsupported. The finally block records the dialect flag and the elapsed
		// time for every statement, whether it succeeded or not.
		IDataModel model =getModel();
		String dbRouteText = (String)this.getModel().getValue(TEXT_DBROUTE);
		// An empty route field falls back to the basedata route.
		DBRoute dbRoute = DBRoute.basedata;
		if (!StringUtils.isEmpty(dbRouteText)){
			dbRoute = DBRoute.of(dbRouteText);
		}
		DBInstance dbInstance = this.getDbInstance(dbRoute);
		String sqlText = this.getSelectionSQLText();
		boolean isHaveValidSql = false;
		if (kd.bos.util.StringUtils.isNotEmpty(sqlText)) {
			// Comments are stripped and lines joined before splitting, so a semicolon inside a
			// removed comment does not split; e.g. "select 1; -- x;" followed by "select 2"
			// becomes "select 1; select 2" and yields two statements.
			sqlText = oneCompleteSql(sqlText);
			String[] sqls = sqlText.trim().split(SPLIT_FLAG);// 取分号之前的语句
			for (int i = 0; i < sqls.length; i++) {
				String sql = sqls[i];
				if (StringUtils.isEmpty(sql)) {
					continue;
				}
				sql = sql.trim();
				// Inserting at row 0 keeps the newest statement first in the history grid.
				int rowIndex = this.getModel().insertEntryRow(ENTRY_ENTITY_HIS, 0);
				model.setValue("executetype", executetype,rowIndex);
				model.setValue(ENTRY_SQL, sql,rowIndex);
				informationBuilder.append(sql).append(ENTER_LINE);
				isHaveValidSql = true;
				long startTimes = System.currentTimeMillis();
				try{
					model.setValue("executeresult", "1",rowIndex);
					if (isExplain){
						this.explainExecute(dbRoute,sql,dbInstance);
					}else if (isTableStructure){
						this.getTableStructure(dbRoute,sql,dbInstance);
					}else if (isTableIndex){
						this.getTableIndex(dbRoute,sql,dbInstance);
					}else if(isTableSelectSql){
						this.tableGenerateSelectSql(dbRoute,sql,dbInstance);
					}else if(isSelect && (sql.toLowerCase(Locale.ENGLISH).startsWith("select")||sql.toLowerCase(Locale.ENGLISH).startsWith("/*no_sharding*/select"))) {
						// Both checks throw on rejection, which the catch below turns into a
						// failed row and an error tab.
						SQLParseUtil.checkSQLFunction(sql);
						KSQLSelectColumnCheckUtil.check(sql);
						this.selectExecuteQuery(dbRoute,dbInstance,sql);
						informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("执行成功.",
								"SQLQueryAnalyzerPlugin_5",BOS_FORM_BUSINESS)).append(ENTER_LINE);
					}else if (isInspect){
						getInspectResult(dbRoute, sql);
					}else{
						model.setValue("executeresult", "2",rowIndex);
						model.setValue("remark", ResManager.loadKDString("该语句不支持.", "SQLQueryAnalyzerPlugin_0",BOS_FORM_BUSINESS),rowIndex);
						showError(this.showTab++, ResManager.loadKDString("该语句不支持.", "SQLQueryAnalyzerPlugin_0",BOS_FORM_BUSINESS));
						informationBuilder.append(ResManager.loadKDString("该语句不支持.","SQLQueryAnalyzerPlugin_0",BOS_FORM_BUSINESS)).append(ENTER_LINE).append(ENTER_LINE);
						this.getPageCache().put(SHOWPAGEID, "tabpageap_info");
					}
				} catch (Exception e) {
					log.debug(sql);
					model.setValue("executeresult", "2",rowIndex);
					model.setValue("remark", e.getMessage(),rowIndex);
					showError(this.showTab++, e.getMessage());
					informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("执行失败.", "SQLQueryAnalyzerPlugin_6",BOS_FORM_BUSINESS)).append(ENTER_LINE);
				}finally {
					this.getModel().setValue(ENTRY_DIALECTENABLE, dialect,rowIndex);
					// Elapsed seconds with millisecond precision, e.g. 1530 ms gives 1.53.
					double result = (System.currentTimeMillis() - startTimes)/1000.0;
					informationBuilder.append(result).append("s").append(ENTER_LINE).append(ENTER_LINE);
				}
			}
		}
		// Reached when the text is empty or every split part is empty.
		if (!isHaveValidSql){
			IFormView formView = getView();
			informationBuilder.append(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
			this.getPageCache().put(SHOWPAGEID, "tabpageap_info");
			formView.showErrorNotification(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
		}
		this.getModel().setValue(INFORMATION_TEXTAREA, informationBuilder.toString());
		Tab tab = this.getView().getControl(RESULT_TAB_KEY);
		// Activates whichever tab was last recorded under SHOWPAGEID, usually the last page opened
		// in this run.
		tab.activeTab(this.getPageCache().get(SHOWPAGEID));
	}

	/**
	 * sql探针
	 * @param dbRoute
	 * @param sql
	 */
	private void getInspectResult(DBRoute dbRoute, String sql) {
		// Opens the inspection form in a new tab of the result container, passing route key and
		// statement as custom params; its page id becomes the tab to activate and joins the list
		// that resetExecute closes.
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("bd_sql_fireinspect_tab");
		Map<String, Object> params = new HashMap<>();
		params.put("dbroute",dbRoute.getRouteKey());
		params.put("sql", sql);
		lsp.setCustomParams(params);
		lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		lsp.setCaption(ResManager.loadKDString("SQL探测结果", "SQLQueryAnalyzerPlugin_27",BOS_FORM_BUSINESS));
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());

		this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
		this.getView().showForm(lsp);
		AddPageIdIntoCache(lsp.getPageId());
	}

	/**
	 * 获取当前数据中心的数据库实例列表
	 * @return
	 */
	public static JSONArray getDbInstanceList() {
		// Posts the current account id as dataCenterId to the instance-list service under the
		// mc.server.url system property. The data array is taken only when errorcode is 100. A
		// blank property, a blank response or an IOException leaves the empty array; only
		// IOException is caught here.
		HashMap<String,String> header = new HashMap<String,String>(1);
		header.put("Content-type", "application/json;charset=UTF-8");
		HashMap<String,Object> params = new HashMap<String,Object>(1);
		params.put("dataCenterId", RequestContext.get().getAccountId());
		String host = System.getProperty("mc.server.url");
		JSONArray data = new JSONArray();
		if(StringUtils.isNotBlank(host)) {
			try {
				String param = JSONUtils.toString(params);
				// The service path is appended to the property value, so the property holds just
				// the server base.
				String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
				if(StringUtils.isNotBlank(sHttpResponse)) {
					JSONObject resp = JSONObject.parseObject(sHttpResponse);
					if(resp.getInteger("errorcode").intValue() == 100) {
						data = resp.getJSONArray("data");
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		return data;
	}
	/**
	 * Fills the route combo from the remote instance list, with duplicates by number collapsed.
	 * zh_CN and zh_TW show each instance's name and other languages its number, while the stored
	 * value is always the number. The combo is then set to sys and that route's table list is
	 * loaded for hints. When the remote list is empty, the combo is left untouched and no default
	 * is set.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Lang lang = RequestContext.get().getLang();
		super.afterCreateNewData(e);
		ComboEdit dbCombo = getView().getControl(TEXT_DBROUTE);
		ArrayList<ComboItem> dbInstanceItems = new ArrayList<ComboItem>(10);
		JSONArray dbInstanceList = getDbInstanceList();
		String defDBValue = "sys";
		if(!dbInstanceList.isEmpty()) {
			dbInstanceList  = filterDuplicationDB(dbInstanceList);
			ComboItem item;
			for (Object instance : dbInstanceList) {
				JSONObject dbInstanceJson = (JSONObject)instance;
				String number =dbInstanceJson.getString("number");
				//兼容处理  zh_TW,zh_CN 取name    其他语言取number
				String caption = null;
				if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
					caption = dbInstanceJson.getString("name");
				} else {
					caption = dbInstanceJson.getString("number");
				}
				item = new ComboItem(new LocaleString(caption), number);
				dbInstanceItems.add(item);
			}
			dbCombo.setComboItems(dbInstanceItems);
			// The default route is fixed to sys, whatever instances were listed.
			this.getModel().setValue(TEXT_DBROUTE, defDBValue);
			try {
				DBRoute dbRoute = DBRoute.basedata;
				if (!StringUtils.isEmpty(defDBValue)) {
					dbRoute = DBRoute.of(defDBValue);
				}
				DBInstance dbInstance = this.getDbInstance(dbRoute);
				if (dbInstance != null) {
					String dbtype = dbInstance.getDbtype();
					getTableList(dbRoute,dbInstance, dbtype,defDBValue);
				}
			}catch (Exception e1) {
				// Failures are only logged, so the form still opens, just without table hints.
				log.error("initialize table list error " + e1.getMessage());
			}
		}

	}

	/**
	 * 过滤重复的数据源
	 * @param dbInstanceList
	 * @return
	 */
	private JSONArray filterDuplicationDB(JSONArray dbInstanceList) {
		// Keys entries by number in a LinkedHashMap: a later entry with the same number replaces
		// the earlier value but keeps the first position, e.g. [A1, B, A2] by number becomes [A2,
		// B].
		LinkedHashMap<String,JSONObject> map = new LinkedHashMap<String,JSONObject>();
		for (int i = 0; i < dbInstanceList.size(); i++)
		{
			JSONObject jsb = dbInstanceList.getJSONObject(i);
			map.put(jsb.getString("number"), jsb);
		}
		JSONArray dbInstanceListNew = new JSONArray();
		for(JSONObject value : map.values()) {
			dbInstanceListNew.add(value);
		}
		return dbInstanceListNew;
	}

	/**
	 * 取当前sql编辑区选中的sql语句
	 *
	 * @return
	 */
	private String getSelectionSQLText() {
		// A non-empty editor selection wins; otherwise the whole editor text is used.
		CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
		String sqlText = sqlEditor.getSelectionText();
		if (StringUtils.isEmpty(sqlText)) {
			sqlText = getAllSQLText();
		}
		return sqlText;
	}

	/**
	 * 取当前sql编辑区全部sql语句
	 *
	 * @return
	 */
	private String getAllSQLText() {
		CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
		return sqlEditor.getText();
	}

	/**
	 *
	 * 取执行sql, 去除去除注释;
	 *
	 * @param oriSQL
	 * @return
	 */
	private String oneCompleteSql(String oriSQL) {
		oriSQL = oriSQL.trim();

		if (oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*/select")
				|| oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*//*no_sharding*/select")) {
			oriSQL = oriSQL.split("/\\*specialchar\\*/")[1];
			return oriSQL;

		} else {
			/*
			 * 去除多余/* *\/ 或--
			 */
			StringBuilder sb = new StringBuilder();
			boolean isStart = false;
			// Each line is handled on its own; isStart carries an open block comment across lines.
			String[] tempSqls = oriSQL.split("\\n");
			for (int j = 0; j < tempSqls.length; j++) {
				String tmpResult = tempSqls[j].trim();
				if (null != tmpResult) {
					// 对这种情况特殊处理 /* aaa */ select
					if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") != -1) {
						tmpResult = tmpResult.replaceAll("\\/\\*.*?\\*\\/", "");
					} else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") == -1
							&& tmpResult.indexOf("--") == -1) {
						isStart = true;
					} else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("--") != -1
							&& tmpResult.indexOf("--") < tmpResult.indexOf("/*")) {// 当有多段注释，第一注释为--时
						tmpResult = tmpResult.replaceAll("--.*", "");
					}

					if (isStart && tmpResult.indexOf("*/") != -1) {
						isStart = false;
						continue;
					} else {
						// Line comments are cut after block handling, e.g. "from t -- note"
						// becomes "from t".
						tmpResult = tmpResult.replaceAll("--.*", "").trim();
					}
				}

				// Lines inside a block and lines left empty after stripping add nothing; kept
				// lines are joined with single spaces.
				if (!isStart && null != tmpResult && tmpResult.length() > 0) {
					sb.append(tmpResult).append(" ");
				}
			}
			return sb.toString().trim();
		}

	}

	/**
	 * @param route
	 * @return
	 */
	private DBInstance getDbInstance(DBRoute route) {
		// Resolves the account from the request's account and tenant ids, then looks up the
		// instance for the route's key.
		RequestContext requestContext = RequestContext.get();
		String accountId = requestContext.getAccountId();
		String tenantId = requestContext.getTenantId();
		Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
		return getDBInstance(correctAccount, route.getRouteKey());
	}

	/**
	 * @param account
	 * @param routeKey
	 * @return
	 */
	private DBInstance getDBInstance(Account account, String routeKey) {
		// Matches route keys ignoring case. Among several matches the last one is kept, except
		// that the first match whose read-only flag is "1" ends the scan. E.g. [rw1, ro, rw2]
		// yields ro, and [rw1, rw2] yields rw2. Returns null on an empty key, an empty list or no
		// match.
		List<DBInstance> dbInstanceList = account.getDBInstanceList();
		DBInstance returnInstance = null;
		if (StringUtils.isEmpty(routeKey) || CollectionUtils.isEmpty(dbInstanceList)) {
			return returnInstance;
		}
		for (DBInstance instance : dbInstanceList) {
			if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
				returnInstance = instance;
				if ("1".equals(instance.getReadOnly())) {
					break;
				}
			}
		}
		return returnInstance;
	}

	/**
	 * 清空之前的结果数据
	 */
	private void resetExecute(){
		// Starts a fresh log and closes every page this plugin recorded, queuing a closeWindow
		// action per page so the client drops its tab, then clears the recorded list.
		informationBuilder = new StringBuilder();
		List<String> pageIds = getAllCachedPageIds();
		if (pageIds != null && pageIds.size()>0){
			//关闭之前的页签
			for (String pageId: pageIds) {
				// A page id with no live view in the session is skipped here but still cleared by
				// resetCachedPageIDs below.
				IFormView formView = SessionManager.getCurrent().getView(pageId);
				if(formView != null){
					formView.close();
					Map<String,Object> arg = new HashMap<>(1);
					arg.put(PAGE_ID, pageId);
					IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
					clientViewProxy.addAction("closeWindow", arg);
				}
			}
		}
		this.resetCachedPageIDs();
	}

	/**
	 * 查询类操作
	 *
	 * @param sql
	 */
	private void selectExecuteQuery(DBRoute dbRoute,DBInstance dbInstance,String sql) {
		// The dialect prefix is added first, so the sensitive-column check, the validity checks
		// and the result page all see the final text. The sensitive-column check runs only in
		// select mode, and only when the tenant-specific property is not exactly "false". Every
		// failure is rethrown as KDBizException with user and instance details removed by
		// filterSensitiveInfo.
		try {
			if (dialect) {
				sql = PREFIX_DIALECT + sql;
			}
			String tenantId = RequestContext.get().getTenantId();
			String isVisible = System.getProperty(tenantId + "_queryAnalyzer_sensitiveFiltering");
			//开启敏感信息查询，true和null均过滤
			if (!"false".equals(isVisible)){
				if (isSelect){
					checkSqlSensitiveField(sql);
				}
			}
			checkSqlValidity(dbRoute, sql, dbInstance);
			// The result page receives the SQL through custom params; the trial run in
			// checkSqlValidity only proves the statement executes within the time limit.
			CreateNewResultPage(this.showTab++, dbRoute, sql);

		} catch (Exception ex) {
			throw new KDBizException(filterSensitiveInfo(ex,dbInstance));
		}
	}

	/**
	 * 检查sql敏感字段
	 * @param sql
	 * @throws Exception
	 */
	private void checkSqlSensitiveField(String sql) throws Exception{
		// The helper returns a map; a non-null value under haveSensitiveOrError is the message to
		// fail with.
		Map<String, String> useSensitiveColumnList = DataBaseSystemTableInfo.useSensitiveColumnList(sql);
		if (useSensitiveColumnList.get("haveSensitiveOrError")!=null){
			throw new KDBizException(useSensitiveColumnList.get("haveSensitiveOrError"));
		}
	}

	/**
	 * get简单的查询结果列表
	 *
	 * @param index
	 * @param dbRoute
	 * @param sql
	 */
	private void CreateNewResultPage(int index, DBRoute dbRoute, String sql) {
		// Opens the result grid form in a new result tab with the one-based index, route key and
		// SQL as params. The caption is chosen by testing explain, then index, then structure; any
		// other mode, select included, gets the query-result caption. The page id becomes the tab
		// to activate and is added to the closable list.
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId(RESULT_GRID);
		Map<String, Object> params = new HashMap<String, Object>();
		// Shifts to one-based numbering for both the caption and the index param.
		index++;
		params.put("index", index);
		params.put("dbRoute", dbRoute.getRouteKey());
		params.put("sql", sql);
		lsp.setCustomParams(params);
		lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		if (isExplain) {
			lsp.setCaption(String.format(ResManager.loadKDString("执行计划(%s)",
					"SQLQueryAnalyzerPlugin_20",BOS_FORM_BUSINESS), index));
		} else if (isTableIndex) {
			lsp.setCaption(String.format(ResManager.loadKDString("表索引(%s)",
					"SQLQueryAnalyzerPlugin_21",BOS_FORM_BUSINESS), index));
		} else if (isTableStructure){
			lsp.setCaption(String.format(ResManager.loadKDString("表定义(%s)",
					"SQLQueryAnalyzerPlugin_22",BOS_FORM_BUSINESS), index));
		} else {
			lsp.setCaption(String.format(ResManager.loadKDString("查询结果(%s)",
					"SQLQueryAnalyzerPlugin_2",BOS_FORM_BUSINESS), index));
		}
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
		this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
		this.getView().showForm(lsp);
		AddPageIdIntoCache(lsp.getPageId());
	}

	/**
	 * Drops the whole semicolon-joined id string; the pages must be closed first, as resetExecute
	 * does.
	 */
	private void resetCachedPageIDs() {
		this.getPageCache().remove(PAGE_ID);
	}

	/**
	 * Splits the cached string on semicolons and keeps trimmed non-blank parts, e.g. ";p1;p2"
	 * gives [p1, p2]; no cache entry gives an empty list. Its size serves as the next tab number
	 * in beforeDoOperation.
	 */
	private List<String> getAllCachedPageIds() {
		List<String> list = new ArrayList<String>(10);
		StringBuilder sb = new StringBuilder();
		Object pageIdsObject = this.getPageCache().get(PAGE_ID);
		if (pageIdsObject != null) {
			sb.append((String) pageIdsObject);
			String pageIds[] = sb.toString().split(SPLIT_FLAG);
			for (int i = 0; i < pageIds.length; i++) {
				if (StringUtils.isNotEmpty(pageIds[i].trim())){
					list.add(pageIds[i].trim());
				}
			}
		}
		return list;
	}

	/**
	 * Appends a semicolon and then the id, so the string always starts with a separator: nothing,
	 * then p1, then p2 gives ";p1;p2".
	 */
	private void AddPageIdIntoCache(String pageId) {
		StringBuilder sb = new StringBuilder();
		Object pageIds = this.getPageCache().get(PAGE_ID);
		if (pageIds != null) {
			sb.append((String) pageIds);
		}
		sb.append(SPLIT_FLAG);
		sb.append(pageId);
		this.getPageCache().put(PAGE_ID, sb.toString());
	}

	/**
	 * Builds grid column definitions: the fixed sequence column first, then one column per name in
	 * the given order.
	 */
	public List<Map<String, Object>> createColumns(List<String> colNames) {
		List<Map<String, Object>> cols = new ArrayList<>(10);
		cols.add(genSeqColumn());
		Iterator<String> colIt = colNames.iterator();
		while (colIt.hasNext())
		{
			cols.add(createColumn(colIt.next()));
		}
		return cols;
	}

	/**
	 * Sequence column bound to fseq, numeric, 100 wide and pinned while columns page.
	 */
	public static Map<String, Object> genSeqColumn()
	{
		Map<String, Object> map = new HashMap<String, Object>(5);
		map.put("dataIndex", "fseq");
		map.put("header", new LocaleString(ResManager.loadKDString("序号", "SQLQueryAnalyzerPlugin_4",BOS_FORM_BUSINESS)));
		map.put("isColPageFixed", true);
		map.put("type", "numberfield");
		map.put("width", 100);
		return map;
	}

	/**
	 * The column name serves as both header text and data index, so row data must be keyed by the
	 * same name.
	 */
	public Map<String, Object> createColumn(String key)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("header", new LocaleString(key));
		map.put("visible", true);
		map.put("dataIndex", key);
		return map;
	}

	/**
	 * 判断sql语句是否合法
	 * @param dbRoute
	 * @param sql
	 * @throws Exception
	 */
	private void checkSqlValidity(DBRoute dbRoute, String sql,DBInstance dbInstance) throws Exception{
		// Three gates in order: system tables, then the injection pattern for the database type,
		// then a time-limited trial query. The first two reject before anything touches the
		// database.
		try {
			if (selectSystemTable(sql,dbInstance)) {
				throw new KDBizException(ResManager.loadKDString(HAVE_SYSTEM_TABLE
						,"SQLQueryAnalyzerPlugin_8",BOS_FORM_BUSINESS));
			}
			if (checkSqlInjection(dbInstance.getDbtype(),sql)){
				throw new KDBizException(ResManager.loadKDString(HAVE_SQL_INJECTION
						,"SQLQueryAnalyzerPlugin_24",BOS_FORM_BUSINESS));
			}
			selectDBbySql(dbRoute, sql,dbInstance);
		}catch (Exception e){
			throw e;
		}
	}

	/**
	 * filter sensitive info in exception message
	 * 过滤异常信息中的敏感信息
	 * @param e
	 * @return
	 */
	private String filterSensitiveInfo(Exception e,DBInstance dbInstance) {
		// Removes the first match of each user pattern, then every occurrence of the instance name
		// followed by a dot, and puts a localized failure-reason line in front. E.g. with instance
		// db1, "Table db1.t_a missing" loses its "db1." part.
		String message  = e.getMessage();
		// 去除异常信息中的 数据库用户@IP 地址
		String user = dbInstance.getDbuser();
		Pattern dbCompile = Pattern.compile(String.format(REGEX_TEMPLATE_DATABASE, user));
		Matcher dbMatcher = dbCompile.matcher(message);
		if (dbMatcher.find()) {
			message = StringUtils.replace(message, dbMatcher.group(), "");
		}
		Pattern compile = Pattern.compile(String.format(REGEX_TEMPLATE_SERVICE, user));
		Matcher matcher = compile.matcher(message);
		if (matcher.find()) {
			message = StringUtils.replace(message, matcher.group(), "");
		}
		// 去除异常信息中的数据库实例名
		String instance = dbInstance.getDBInsatnce();
		if (message.contains(instance)){
			message =StringUtils.replace(message,instance+".","");
		}
		return ResManager.loadKDString("执行失败原因为：", "SQLQueryAnalyzerPlugin_9",BOS_FORM_BUSINESS) + ENTER_LINE + message;
	}

	/**
	 * 显示错误信息
	 *
	 * @param index
	 * @param errorMessage
	 */
	private void showError(int index, String errorMessage) {
		// Opens the result-area form with the message in a new tab; the caption uses index plus
		// one like CreateNewResultPage. The page id is recorded for activation and closing.
		FormShowParameter lsp = new FormShowParameter();
		index++;
		lsp.setFormId(RESULT_AREA);
		lsp.setCustomParam("resultMessge", errorMessage);
		lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
		lsp.setCaption(String.format(ResManager.loadKDString("错误结果(%s)",
				"SQLQueryAnalyzerPlugin_11",BOS_FORM_BUSINESS), index));
		this.getView().showForm(lsp);
		this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
		AddPageIdIntoCache(lsp.getPageId());
	}
	/**
	 * Parses every table the statement reads or writes with RWTableInfo and checks each lowercased
	 * name against the system-table list for the instance's type; blank names are skipped and the
	 * first hit returns true.
	 */
	private boolean selectSystemTable(String sql,DBInstance dbInstance){
		String type= dbInstance.getDbtype();
		RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
		Set<String> tables = tableInfo.getAllTables();
		for (String table : tables) {
			if (StringUtils.isBlank(table)) {
				continue;
			}
			if (DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH),type)){
				return true;
			}
		}
		return false;
	}
	/**
	 * 解析KSQL语句
	 */
	public void transKSQL() {
		// Translates the selected or whole text into four target dialects and shows them in one
		// code tab. A history row is inserted before any check, so even empty input leaves a
		// failed row. Three targets translate the whole comment-free text in one call. The ORACLE
		// section translates each statement separately and ends each with a semicolon.
		IFormView formView = getView();
		IDataModel model =getModel();
		String ksqlStrs = getSelectionSQLText();
		int rowIndex = this.getModel().insertEntryRow(ENTRY_ENTITY_HIS, 0);
		model.setValue(ENTRY_DIALECTENABLE, dialect,rowIndex);
		model.setValue("executetype", executetype,rowIndex);
		if (null == ksqlStrs || "".equals(ksqlStrs)) {
			this.getModel().setValue(INFORMATION_TEXTAREA, ResManager.loadKDString(NO_USE_KSQL,
					"SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS));
			Tab tab = this.getView().getControl(RESULT_TAB_KEY);
			tab.activeTab(this.getPageCache().get(SHOWPAGEID));

			model.setValue("executeresult", "2",rowIndex);
			model.setValue("remark", ResManager.loadKDString(NO_USE_KSQL,
					"SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS),rowIndex);

			this.getPageCache().put(SHOWPAGEID, "tabpageap_info");
			formView.showErrorNotification(ResManager.loadKDString(NO_USE_KSQL,
					"SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS));
			return;
		}
		// The row keeps the trimmed text as typed, comments included, not the cleaned text.
		model.setValue(ENTRY_SQL, ksqlStrs.trim(),rowIndex);
		Boolean ischeckMySQL = true;
		Boolean ischeckPoSQL = true;
		Boolean ischeckOracle = true;
		Boolean ischecksqlserver = true;
		boolean isValid = false;
		StringBuilder sql_show = new StringBuilder();
		ksqlStrs = oneCompleteSql(ksqlStrs);
		String[] sqls = ksqlStrs.split(SPLIT_FLAG);// 取分号之前的语句
		// This loop only establishes that at least one non-empty statement exists.
		for (int i = 0; i < sqls.length; i++) {
			String sql = sqls[i];
			if (StringUtils.isEmpty(sql)) {
				continue;
			}
			isValid = true;
		}
		long startTimes = System.currentTimeMillis();
		if (!isValid) {
			this.getPageCache().put(SHOWPAGEID, "tabpageap_info");
			this.getModel().setValue(INFORMATION_TEXTAREA, ResManager.loadKDString(
					NO_USE_KSQL, "SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS));
			model.setValue("executeresult", "2",rowIndex);
			model.setValue("remark", ResManager.loadKDString(NO_USE_KSQL,
					"SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS),rowIndex);
			formView.showErrorNotification(ResManager.loadKDString(
					NO_USE_KSQL, "SQLQueryAnalyzerPlugin_12",BOS_FORM_BUSINESS));
			Tab tab = this.getView().getControl(RESULT_TAB_KEY);
			tab.activeTab(this.getPageCache().get(SHOWPAGEID));
			return;
		}
		ksqlStrs = ksqlStrs.trim();
		informationBuilder.append(ksqlStrs).append(ENTER_LINE);
		String retsql = null;
		if(ischeckMySQL){
			// Each call pairs a numeric target code with the label it is shown under: 6 for MYSQL
			// here, 8 for ORACLE, 3 for SQLSERVER and 5 for POSTGRESSQL.
			retsql = execTransKSQL(ksqlStrs,6);
			sql_show.append("·TO MYSQL:").append(LINE_FEED).append(retsql).append(LINE_FEED).append(LINE_FEED);
		}

		sql_show.append("·TO ORACLE:").append(LINE_FEED);
		for (int i = 0; i < sqls.length; i++) {
			String sql = sqls[i];
			// Each part is cleaned again, which also trims it, before being translated on its own.
			sql = oneCompleteSql(sql);

			if (StringUtils.isEmpty(sql)) {
				continue;
			}
			isValid = true;

			if (ischeckOracle) {
				retsql = execTransKSQL(sql,8);
				sql_show.append(retsql).append(SPLIT_FLAG).append(LINE_FEED);

			}
		}
		if(ischecksqlserver){
			retsql = execTransKSQL(ksqlStrs,3);
			sql_show.append(LINE_FEED).append("·TO SQLSERVER:").append(LINE_FEED).append(retsql).append(LINE_FEED).append(LINE_FEED);
		}
		if(ischeckPoSQL){
			retsql = execTransKSQL(ksqlStrs,5);
			sql_show.append("·TO POSTGRESSQL:").append(LINE_FEED).append(retsql).append(LINE_FEED);
		}

		this.showSqlTranslate(this.showTab++, sql_show.toString());
		// execTransKSQL reports errors as text instead of throwing, so success is judged by
		// searching the combined output for the localized failure word. One failed target marks
		// the whole row failed and stores the full output as its remark.
		if (sql_show.indexOf(ResManager.loadKDString("翻译失败",
				"SQLQueryAnalyzerPlugin_13",BOS_FORM_BUSINESS)) == -1){
			model.setValue("executeresult", "1",rowIndex);
			informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("翻译完成",
					"SQLQueryAnalyzerPlugin_14",BOS_FORM_BUSINESS)).append(ENTER_LINE);
		}else {
			model.setValue("executeresult", "2",rowIndex);
			model.setValue("remark", sql_show,rowIndex);
			informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("翻译失败",
					"SQLQueryAnalyzerPlugin_13",BOS_FORM_BUSINESS)).append(ENTER_LINE);
		}
		// Elapsed time covers only the translations, since startTimes is taken after the
		// empty-input checks.
		double result = (System.currentTimeMillis() - startTimes) / 1000.0;
		informationBuilder.append(result).append("s").append(ENTER_LINE);
		this.getModel().setValue(INFORMATION_TEXTAREA, informationBuilder.toString());

	}

	/**
	 * 根据ksql语句查询翻译的具体sql
	 *
	 * @param ksql
	 * @return
	 */
	public String execTransKSQL(String ksql, int SQLType) {

		try {
			// Uses default format options; any exception becomes the localized failure text with
			// the message appended, so callers never see a thrown error.
			return TransUtil.translate(ksql, SQLType, new FormatOptions());
		} catch (Exception e) {
			return String.format(ResManager.loadKDString("翻译失败%s",
					"SQLQueryAnalyzerPlugin_26",BOS_FORM_BUSINESS), e.getMessage());
		}
	}

	/**
	 * 展示sql翻译结果
	 *
	 * @param index
	 * @param sqlTranslate
	 */
	private void showSqlTranslate(int index, String sqlTranslate) {
		// Opens the code-edit result form with the translations as a custom param in a new tab,
		// caption numbered index plus one, and records the page id.
		FormShowParameter lsp = new FormShowParameter();
		index++;
		lsp.setFormId("bd_ksql_result_code_edit");
		lsp.setCustomParam("resultMessgeCodeType", sqlTranslate);
		lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
		lsp.setCaption(String.format(ResManager.loadKDString("翻译(%s)", "SQLQueryAnalyzerPlugin_15",BOS_FORM_BUSINESS), index));
		this.getView().showForm(lsp);
		this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
		AddPageIdIntoCache(lsp.getPageId());
	}

	/**
	 * 分析执行计划
	 * @param dbRoute
	 * @param sql
	 * @param dbInstance
	 * @throws Exception
	 */
	private void explainExecute(DBRoute dbRoute, String sql, DBInstance dbInstance) throws Exception{
		// Rejects system tables on the original statement before any explain prefix is added, then
		// dispatches on the instance's type code. Code 0 uses oracleExplain, code 3 dmExplain, and
		// codes 1, 2, 14 and 15 a plain explain prefix; any other code fails. Every failure
		// surfaces as KDBizException with the message kept.
		this.checkSqlHaveSystemTable(sql, dbInstance);
		try {
			String dbtype = dbInstance.getDbtype();
			//oracle
			if ("0".equals(dbtype)) {
				oracleExplain(dbRoute, sql, dbInstance);
			//postgre
			}else if("1".equals(dbtype)){
				mySqlExplain(dbRoute,sql,dbInstance);
			//mysql
			}else if ("2".equals(dbtype)) {
				mySqlExplain(dbRoute,sql,dbInstance);
				//达梦
			}else if ("3".equals(dbtype)) {
				dmExplain(dbRoute,sql,dbInstance);
			}else if ("15".equals(dbtype)){
				mySqlExplain(dbRoute,sql,dbInstance);
			}else if ("14".equals(dbtype)){
				mySqlExplain(dbRoute,sql,dbInstance);
			}else {
				throw new Exception(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
						"SQLQueryAnalyzerPlugin_16",BOS_FORM_BUSINESS),dbtype));
			}
			informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("执行成功.",
					"SQLQueryAnalyzerPlugin_5",BOS_FORM_BUSINESS)).append(ENTER_LINE);
		}catch (Exception e){
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 达梦执行计划
	 * @param dbRoute
	 * @param sql
	 * @param dbInstance
	 */
	private void dmExplain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
		// The prefixed statement goes through selectExecuteQuery, so it faces the same checks and
		// trial run as a select.
		sql="EXPLAIN FOR " +sql;
		selectExecuteQuery(dbRoute,dbInstance,sql);
	}

	/**
	 * 检查是否有sql注入风险
	 */
	private boolean checkSqlInjection(String dbType ,String sql) {
		// Only type code 2 has a pattern check; every other type passes.
		if ("2".equals(dbType)) {
			return mysqlSqlInjection(sql);
		}
		return false;
	}

	/**
	 * mysql语句中是否含有updatexml
	 */
	private boolean mysqlSqlInjection(String sql) {
		// Substring match on updatexml in the lowercased text.
		sql = sql.toLowerCase();
		if (sql.contains("updatexml")) {
			return true;
		}
		return false;
	}

	/**
	 * oracle执行计划
	 * @param dbRoute
	 * @param sql
	 */
	private void oracleExplain(DBRoute dbRoute,String sql,DBInstance dbInstance){
		// Two steps that must stay in this order: the native explain PLAN FOR statement writes the
		// plan, then the display query reads it back through selectExecuteQuery. If the first step
		// fails, it is rethrown with sensitive details removed and the display query does not run.
		sql = PREFIX_DIALECT+"explain PLAN FOR " +sql;
		try {
			DB.execute(dbRoute, sql);
		}catch (Exception ex){
			throw new KDBizException(filterSensitiveInfo(ex,dbInstance));
		}
		sql = "SELECT * FROM table(dbms_xplan.display)";
		selectExecuteQuery(dbRoute,dbInstance,sql);
	}

	/**
	 * mysql执行计划
	 * @param dbRoute
	 * @param sql
	 */
	private void mySqlExplain(DBRoute dbRoute,String sql,DBInstance dbInstance){
		// Prefixes explain and runs it like a select; with dialect on, the dialect prefix ends up
		// in front of explain.
		sql="explain " +sql;
		selectExecuteQuery(dbRoute,dbInstance,sql);
	}

	/**
	 * 查询表结构
	 * @param dbRoute
	 * @param tableName
	 * @param dbInstance
	 * @throws Exception
	 */
	private  void getTableStructure(DBRoute dbRoute,String tableName,DBInstance dbInstance) throws Exception{
		// Treats the statement text as a table name. Wrapping it as select 1 from name lets the
		// RWTableInfo-based check find the table. Then the type-specific metadata query is built,
		// trial-run and shown in a result tab.
		checkSqlIsEmpty(tableName, dbInstance);
		//判断是否有系统表
		String checkSystemTable = "select 1 from "+tableName;
		checkSqlHaveSystemTable(checkSystemTable, dbInstance);
		try {
			String dbtype = dbInstance.getDbtype();
			String sql = tableDefinitionSql(tableName,dbInstance,dbtype);
			selectDBbySql(dbRoute,sql,dbInstance);
			CreateNewResultPage(this.showTab++, dbRoute, sql);
			informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("执行成功.",
					"SQLQueryAnalyzerPlugin_5",BOS_FORM_BUSINESS)).append(ENTER_LINE);
		}catch (Exception e){
			throw new KDBizException(filterSensitiveInfo(e,dbInstance));
		}
	}

	/**
	 * 按数据库类型生成查询表结构的sql
	 * @param tableName
	 * @param dbInstance
	 * @param dbtype
	 * @return
	 */
	private String tableDefinitionSql(String tableName,DBInstance dbInstance,String dbtype) throws Exception {
		// Builds a native metadata query for one table's columns, chosen by type code. Every
		// branch keeps the column name as the second result column, which tableGenerateSelectSql
		// and getTableColumns read by position. The name is uppercased for codes 0 and 3,
		// lowercased for 1, 14 and 15, and left as typed for 2 and 6. Unknown codes throw.
		String sql="";
		//oracle
		if ("0".equals(dbtype)) {
			//注：区分大小写
			String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH," +
					"t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
			String from = "from user_tab_columns t, user_col_comments c ";
			String where = "where t.table_name = c.table_name " +
					"and t.column_name = c.column_name and t.table_name = '"+escapeLiteral(tableName.toUpperCase(), false)+"' ";
			String orderBy = "order by t.COLUMN_ID";
			sql = PREFIX_DIALECT+select+from+where+orderBy;
		}else if("1".equals(dbtype)){
			//postgre
			String select = "SELECT a.attnum,a.attname AS field,t.typname AS type," +
					"a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
			String from = "FROM pg_class c,pg_attribute a " +
					"LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid," +
					"pg_type t ";
			String where = "WHERE c.relname = '"+escapeLiteral(tableName.toLowerCase(), false)+"' and a.attnum > 0 " +
					"and a.attrelid = c.oid and a.atttypid = t.oid ";
			String orderBy = "ORDER BY a.attnum";
			sql = PREFIX_DIALECT+select+from+where+orderBy;
		}else if("2".equals(dbtype)){
			//mysql
			String dbInsatnce = dbInstance.getDBInsatnce();
			String select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ," +
					"COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME " +
					",COLUMN_COMMENT,TABLE_SCHEMA ";
			String from = "FROM information_schema.COLUMNS ";
			// The schema filter uses the instance's database name, so only that schema's table
			// matches.
			String where = "WHERE TABLE_SCHEMA='"+dbInsatnce+"' " +
					"AND TABLE_NAME= '"+escapeLiteral(tableName, true)+"'";
			sql = PREFIX_DIALECT+select+from+where;
		}else if("3".equals(dbtype)){
			//达梦
			//注：区分大小写
			String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE," +
					"t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
			String from = "from user_tab_columns t, user_col_comments c ";
			String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = '"+escapeLiteral(tableName.toUpperCase(), false)+"' ";
			String orderBy = "order by t.COLUMN_ID";
			sql = PREFIX_DIALECT+select+from+where+orderBy;
		}else if("6".equals(dbtype)){
			//sqlserver
			String select = "select TABLE_NAME ,COLUMN_NAME ,TABLE_CATALOG ,TABLE_SCHEMA ,ORDINAL_POSITION ," +
					"COLUMN_DEFAULT ,IS_NULLABLE ,DATA_TYPE ,CHARACTER_MAXIMUM_LENGTH ,CHARACTER_OCTET_LENGTH ," +
					"NUMERIC_PRECISION ,NUMERIC_PRECISION_RADIX,NUMERIC_SCALE ,DATETIME_PRECISION ," +
					"CHARACTER_SET_CATALOG ,CHARACTER_SET_SCHEMA ,CHARACTER_SET_NAME ,COLLATION_CATALOG ," +
					"COLLATION_SCHEMA ,COLLATION_NAME,DOMAIN_CATALOG ," +
					"DOMAIN_SCHEMA ,DOMAIN_NAME ";
			String from = "from INFORMATION_SCHEMA.COLUMNS ";
			String where = "where table_name = '"+escapeLiteral(tableName, false)+"'";
			sql = PREFIX_DIALECT+select+from+where;
		}else if ("15".equals(dbtype)){
			sql = getLikePgTableSQL(tableName);
		}else if ("14".equals(dbtype)){
			sql = getLikePgTableSQL(tableName);
		}else {
			throw new Exception(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
					"SQLQueryAnalyzerPlugin_16",BOS_FORM_BUSINESS),dbtype));
		}
		return sql;
	}

	/**
	* postgres、瀚高查询表结构sql
	*/
	private String getLikePgTableSQL(String table) {
		// Same query as the code 1 branch of tableDefinitionSql, shared by codes 14 and 15;
		// a.attnum > 0 leaves out system columns.
		String select = "SELECT a.attnum,a.attname AS field,t.typname AS type," +
				"a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
		String from = "FROM pg_class c,pg_attribute a " +
				"LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid," +
				"pg_type t ";
		String where = "WHERE c.relname = '"+escapeLiteral(table.toLowerCase(), false)+"' and a.attnum > 0 " +
				"and a.attrelid = c.oid and a.atttypid = t.oid ";
		String orderBy = "ORDER BY a.attnum";
		return PREFIX_DIALECT+select+from+where+orderBy;
	}

	/**
	 * 转义sql字符串常量中的引号（mysql同时转义反斜杠）
	 */
	private static String escapeLiteral(String value, boolean backslashEscapes) {
		// Doubles single quotes so the value fits inside a quoted literal; with backslashEscapes
		// it first doubles backslashes, e.g. a'b\c becomes a''b\\c with the flag and a''b\c
		// without it. Null stays null.
		if (value == null) {
			return null;
		}
		String result = value;
		if (backslashEscapes) {
			result = result.replace("\\", "\\\\");
		}
		return result.replace("'", "''");
	}

	/**
	 * 查询表索引
	 * @param dbRoute
	 * @param tableName
	 * @param dbInstance
	 */
	private void getTableIndex(DBRoute dbRoute, String tableName,DBInstance dbInstance) throws Exception{
		// Same name check and system-table gate as getTableStructure, then a type-specific index
		// query. Codes 0, 1, 3, 14 and 15 use catalog views, code 2 uses SHOW INDEX with backtick
		// quoting, and code 6 a stored-procedure call. The query is trial-run and shown in a
		// result tab.
		checkSqlIsEmpty(tableName, dbInstance);
		//判断是否有系统表
		String checkSystemTable = "select 1 from "+tableName;
		checkSqlHaveSystemTable(checkSystemTable, dbInstance);
		try {
			String dbtype = dbInstance.getDbtype();
			String sql = "" ;
			//oracle
			if ("0".equals(dbtype)) {
				//注：区分大小写
				String select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION," +
						"b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
				String from = "from user_indexes a ,user_ind_columns b ";
				String where = "where a.table_name=b.table_name and a.index_name = b.index_name " +
						"and a.table_name = '"+escapeLiteral(tableName.toUpperCase(), false)+"' order by a.uniqueness desc";
				sql = PREFIX_DIALECT+select+from+where;
			}else if("1".equals(dbtype)){
				//postgre
				String select = "select * ";
				String from = "from pg_indexes ";
				String where = "where tablename= '"+escapeLiteral(tableName.toLowerCase(), false)+"'";
				sql = PREFIX_DIALECT+select+from+where;
			}else if("2".equals(dbtype)){
				//mysql
				sql = PREFIX_DIALECT+"show index from `"+tableName.replace("`", "``")+"`";
			}else if("3".equals(dbtype)){
				//达梦
				//注：区分大小写
				String select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION," +
						"b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
				String from = "from user_indexes a ,user_ind_columns b ";
				String where = "where a.table_name=b.table_name and a.index_name = b.index_name " +
						"and a.table_name = '"+escapeLiteral(tableName.toUpperCase(), false)+"' order by a.uniqueness desc";
				sql = PREFIX_DIALECT+select+from+where;
			}else if("6".equals(dbtype)){
				//sqlserver
				sql = PREFIX_DIALECT+"exec sp_helpindex '"+escapeLiteral(tableName, false)+"'";
			}else if ("15".equals(dbtype)){
				sql = getLikePgIndexSQL(tableName);
			}else if ("14".equals(dbtype)){
				sql = getLikePgIndexSQL(tableName);
			}else {
				throw new Exception(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
						"SQLQueryAnalyzerPlugin_16",BOS_FORM_BUSINESS),dbtype));
			}
			selectDBbySql(dbRoute,sql,dbInstance);
			CreateNewResultPage(this.showTab++, dbRoute, sql);
			informationBuilder.append(ENTER_LINE).append(ResManager.loadKDString("执行成功.",
					"SQLQueryAnalyzerPlugin_5",BOS_FORM_BUSINESS)).append(ENTER_LINE);
		}catch (Exception e){
			throw new KDBizException(filterSensitiveInfo(e,dbInstance));
		}
	}

	/**
	* postgres、瀚高查询表索引sql
	*/
	private String getLikePgIndexSQL(String table) {
		// Index lookup by lowercased table name in pg_indexes, shared by codes 14 and 15.
		String select = "select * ";
		String from = "from pg_indexes ";
		String where = "where tablename= '"+escapeLiteral(table.toLowerCase(), false)+"'";
		return PREFIX_DIALECT+select+from+where;
	}

	/**
	 * Rejects a table name that still contains a space after trimming, e.g. " t_a " passes and
	 * "t_a t_b" fails. On failure it writes the log to the information area, points the active tab
	 * at the information page and throws.
	 */
	private void checkSqlIsEmpty(String tableName, DBInstance dbInstance) throws Exception{
		//判断表名是否正确 查询表名去掉前后空格后 若包含空格 则抛异常
		if (tableName.trim().indexOf(" ")!=-1){
			informationBuilder.append(String.format(ResManager.loadKDString("%s表名不正确.",
					"SQLQueryAnalyzerPlugin_17",BOS_FORM_BUSINESS),tableName)).append(ENTER_LINE);
			this.getModel().setValue(INFORMATION_TEXTAREA,informationBuilder.toString());
			this.getPageCache().put(SHOWPAGEID,"tabpageap_info");
			throw new Exception(String.format(ResManager.loadKDString("%s表名不正确.",
					"SQLQueryAnalyzerPlugin_17",BOS_FORM_BUSINESS),tableName));
		}
	}

	/**
	 * 语句中含数据库系统表时终止执行
	 */
	private void checkSqlHaveSystemTable(String selectSql, DBInstance dbInstance) throws Exception{
		// Appends the message to the log before throwing, so the information area shows why the
		// statement stopped.
		if (selectSystemTable(selectSql,dbInstance)){
			informationBuilder.append(ResManager.loadKDString(HAVE_SYSTEM_TABLE
					,"SQLQueryAnalyzerPlugin_8",BOS_FORM_BUSINESS)).append(ENTER_LINE);
			throw new KDBizException(ResManager.loadKDString(HAVE_SYSTEM_TABLE
					,"SQLQueryAnalyzerPlugin_8",BOS_FORM_BUSINESS));
		}
	}

	/**
	 * 限时试执行sql，校验语句能否执行
	 */
	private void selectDBbySql(DBRoute dbRoute, String sql,DBInstance dbInstance) throws Exception{
		// Runs the statement once inside a query timeout and a thread read context, both closed by
		// try-with-resources. Only the first row is read, so no data is fetched. A KDException
		// with code bos.sQLRWTimeOut becomes the timeout message with the limit in seconds. Other
		// KDExceptions are rethrown with code and message, and other exception types pass through.
		try (QueryTimeout q = DB.timeout(timeout);
			 ThreadReadWriteContext ctx = DB.beginThreadRead("ksql_query_function")){
			DB.query(dbRoute, sql, (resultSet) ->{
				return resultSet.next();
			});

		}catch (KDException e){
			log.error(e);
			if(e.getErrorCode() != null && e.getErrorCode().toString().equals("bos.sQLRWTimeOut")){
				throw new KDBizException(String.format(ResManager.loadKDString("查询超时%s秒，取消当前操作。",
						"SQLQueryAnalyzerPlugin_23",BOS_FORM_BUSINESS), timeout));
			} else {
				throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
			}
		}
	}

	public void isAnnotated() {
		String ksqlStrs = getAllSQLText();
		if (null == ksqlStrs || "".equals(ksqlStrs)) {
			return;
		}

		String[] sqls = ksqlStrs.split("\\n");
		boolean isAnnotated = false;
		if (isAnnotated(sqls[0])) {
			isAnnotated = true;
		}
		StringBuilder newSql = new StringBuilder();
		CodeEdit sqlCodeEditor = getControl(TEXTAREA_SQLAREA);
		String selectSql = sqlCodeEditor.getSelectionText();
		if(StringUtils.isNotEmpty(selectSql)){
			if(selectSql.contains("/*") && selectSql.contains("*/")){
				ksqlStrs = ksqlStrs.replace("/*", "");
				ksqlStrs = ksqlStrs.replace("*/", "");
			}else{
				String newSelectSql = "/*"+selectSql+"*/";
				ksqlStrs = ksqlStrs.replace(selectSql,newSelectSql);
			}
			newSql.append(ksqlStrs);
		}else{
			if (!isAnnotated)
			{
				for (int i = 0; i < sqls.length; i++)
				{
					// A line indented by two spaces trades them for the marker, so "  x" becomes
					// "-- x" and keeps its width; other lines just get "-- " in front.
					if ((sqls[i].length() >= 2) && (sqls[i].substring(0, 2).equals("  ")))
					{
						sqls[i] = ("-- " + sqls[i].substring(2));
					}
					else
					{
						sqls[i] = ("-- " + sqls[i]);
					}
				}
			}
			else
			{
				for (int i = 0; i < sqls.length; i++)
				{
					if (isAnnotated(sqls[i]))
					{
						sqls[i] = deleteAnnotation(sqls[i]);
					}
				}
			}
			for (int i = 0; i < sqls.length; i++) {
				if(i == sqls.length-1){
					newSql.append(sqls[i]);
				}else{
					newSql.append(sqls[i]).append("\n");
				}
			}
		}

		CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
		sqlEditor.setText(newSql.toString());
	}

	/**
	 * Reverses the commenting above. Lines longer than two characters have their first "-- " (or,
	 * failing that, first "--") replaced by two spaces, so "-- x" becomes "  x". A bare "--" line
	 * becomes empty.
	 */
	String deleteAnnotation(String str)
	{
		if (str == null) {
			return str;
		}
		if (isNeed2Replace(str))
		{
			if (str.indexOf("-- ") > -1) {
				return str.replaceFirst("-- ", "  ");
			}
			return str.replaceFirst("--", "  ");
		}
		return str.replaceFirst("--", "");
	}

	boolean isNeed2Replace(String str)
	{
		return str.length() > 2;
	}

	/**
	 * A line counts as commented when its trimmed form starts with --, so indented comment lines
	 * also count.
	 */
	boolean isAnnotated(String str)
	{
		if (str == null) {
			return false;
		}
		return str.trim().startsWith("--");
	}

	/**
	 * Formats the whole editor text, ignoring any selection. Comments are stripped and lines
	 * joined first, then each non-blank semicolon-separated part is formatted and followed by a
	 * semicolon and a newline. Empty or comment-only input leaves the editor unchanged with an
	 * error notice. One failing part aborts the whole format.
	 */
	public void formateSql() {
		IFormView formView = getView();
		String sqlStrs = getAllSQLText();
		if ((null == sqlStrs) || (sqlStrs.length() == 0))
		{
			informationBuilder.append(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
			formView.showErrorNotification(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
			return;
		}
		sqlStrs = oneCompleteSql(sqlStrs);
		if (sqlStrs.length() == 0)
		{
			informationBuilder.append(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
			formView.showErrorNotification(ResManager.loadKDString(NO_USE_SQL,
					"SQLQueryAnalyzerPlugin_10",BOS_FORM_BUSINESS));
			return;
		}
		StringBuilder newSql = new StringBuilder();
		String[] sqls = sqlStrs.split(SPLIT_FLAG);

		for (int i = 0; i < sqls.length; i++)
		{
			if (!StringUtils.isBlank(sqls[i])) {
				try
				{
					String sqlLine = sqls[i].trim();
					newSql.append(getSqlFormatter(sqlLine)).append(";\n");
				}
				catch (Exception e)
				{
					formView.showErrorNotification(ResManager.loadKDString("格式化失败",
							"SQLQueryAnalyzerPlugin_19",BOS_FORM_BUSINESS));
					return;
				}
			}
		}
		CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
		sqlEditor.setText(newSql.toString());
	}

	protected String getSqlFormatter(String sql)
	{
		// Create and alter go to the Hibernate DDL formatter; select, insert, delete and update go
		// to the basic formatter. Any other statement is returned unchanged; the prefix test
		// ignores case.
		if ((sql.toLowerCase(Locale.ENGLISH).startsWith("create")) || (sql.toLowerCase(Locale.ENGLISH).startsWith("alter")))
		{
			DDLFormatterImpl instance = new DDLFormatterImpl();
			sql = instance.format(sql);
		}
		else if ((sql.toLowerCase(Locale.ENGLISH).startsWith("select")) ||(sql.toLowerCase(Locale.ENGLISH).startsWith("insert")) ||
				(sql.toLowerCase(Locale.ENGLISH).startsWith("delete")) ||sql.toLowerCase(Locale.ENGLISH).startsWith("update"))
		{
			BasicFormatterImpl instance = new BasicFormatterImpl();
			sql = instance.format(sql);
		}
		return sql;
	}

	/**
	 * 生成表select语句
	 * @param dbRoute
	 * @param tableName
	 * @param dbInstance
	 * @throws Exception
	 */
	public void tableGenerateSelectSql(DBRoute dbRoute, String tableName,DBInstance dbInstance) throws Exception{
		// Reads the table's column names from the metadata query's second column and appends a
		// select over all of them to the editor text. E.g. columns fid and fnumber of t_a give
		// "select fid,fnumber " and then "from t_a;" on the next line. No columns raises an error,
		// and every failure has sensitive details removed.
		checkSqlIsEmpty(tableName, dbInstance);
		//判断是否有系统表
		String checkSystemTable = "select 1 from "+tableName;
		checkSqlHaveSystemTable(checkSystemTable, dbInstance);
		try {
			String dbtype = dbInstance.getDbtype();
			String sql = tableDefinitionSql(tableName,dbInstance,dbtype);
			List<String> ids = DB.query(dbRoute, sql, (resultSet) -> {
				List<String> fids = new ArrayList<>(resultSet.getFetchSize());
				while(resultSet.next()){
					fids.add(resultSet.getString(2));
				}
				return fids;
			});
			StringBuilder fields = new StringBuilder();
			for (String field : ids) {
				fields.append(field).append(",");
			}
			if (fields.length()>0){
				String sqlStrs = getAllSQLText();
				CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
				StringBuilder selectSql= new StringBuilder();
				selectSql.append(sqlStrs);
				selectSql.append(ENTER_LINE)
						.append("select ").append(fields.subSequence(0,fields.length()-1))
						.append(" \nfrom ").append(tableName).append(";");
				sqlEditor.setText(selectSql.toString());
			}else {
				throw new Exception(String.format(ResManager.loadKDString("表%s未查询到。",
						"SQLQueryAnalyzerPlugin_25",BOS_FORM_BUSINESS),tableName));
			}
		}catch (Exception e){
			throw new KDBizException(filterSensitiveInfo(e,dbInstance));
		}
	}

	/**
	 * 检查是否使用方言执行
	 * @param sql
	 */
	void isUseDialectExecute(String sql){
		// Turns dialect on when it is off and the statement contains an asterisk; it never turns
		// it off.
		if (!dialect){
			if (sql.indexOf("*")>-1){
				dialect = true;
			}
		}
	}

	public void tabClose(TabCloseEvent arg0) {
		// Closes the server view of each closed tab, then queues one closeWindow action that lists
		// all their page ids.
		List<String> tabKeys = arg0.getTabKeys();
		List<Map<String, String>> tabListClose = new ArrayList<>(10);
		for (String tabKey : tabKeys) {
			IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
			formView.close();
			HashMap<String,String> arg = new HashMap<>();
			arg.put(PAGE_ID, tabKey);
			tabListClose.add(arg);
		}
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("closeWindow", tabListClose);
	}

	/**
	 * A change of the route field reloads the table hints for the new route, with the same
	 * empty-to-basedata fallback as execute; a route with no matching instance gets no hints.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		if(TEXT_DBROUTE.equalsIgnoreCase(name)){
			IDataModel model =getModel();
			String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
			DBRoute dbRoute = DBRoute.basedata;
			if (!StringUtils.isEmpty(dbRouteText)){
				dbRoute = DBRoute.of(dbRouteText);
			}
			DBInstance dbInstance = this.getDbInstance(dbRoute);
			if(dbInstance != null){
				String dbtype = dbInstance.getDbtype();
				getTableList(dbRoute,dbInstance, dbtype,dbRouteText);
			}
		}
	}

	/**
	 * 获取当前库的表编码集合
	 */
	private void getTableList(DBRoute dbRoute,DBInstance dbInstance, String dbtype, String dbRouteText) {
		// Loads the current route's table names and pushes them to the editor as hints. A cached
		// JSON list under tablelist_<route> is reused; otherwise a type-specific catalog query
		// runs and keeps names starting with t_. A non-empty result is cached. Query errors are
		// logged, and nothing is sent when the list ends up empty.
		String key = String.format(TABLELISTCACHE, dbRouteText);
		// True means a cached list exists and the database is not queried.
		boolean forceRefreshNode = (getPageCache().getBigObject(key) != null);
		List<String> tableList = null;
		if (forceRefreshNode)
		{
			String tableCache = getPageCache().getBigObject(key);
			tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
		}else {
			try{
				String sql="";
				//oracle
				if ("0".equals(dbtype)) {
					String select = "select t.TABLE_NAME from user_tables t ";
					sql = PREFIX_DIALECT+select;
				}else if("1".equals(dbtype)){
					//postgre
					String select = "select tablename from pg_tables order by tablename ";
					sql = PREFIX_DIALECT+select;
				}else if("2".equals(dbtype)){
					//mysql
					String dbInsatnce = dbInstance.getDBInsatnce();
					String select = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA='"+dbInsatnce+"'";
					sql = PREFIX_DIALECT+select;
				}else if("3".equals(dbtype)){
					//达梦
					//注：区分大小写
					String select = "select t.TABLE_NAME from user_tables t ";
					sql = PREFIX_DIALECT+select;
				}else if("6".equals(dbtype)){
					//sqlserver
					String dbInsatnce = dbInstance.getDBInsatnce();
					String select = "select TABLE_NAME  from INFORMATION_SCHEMA.TABLES ";
					String where ="WHERE TABLE_SCHEMA='" + dbInsatnce + "'";
					sql = PREFIX_DIALECT+select+where;
				}else if ("15".equals(dbtype)){
					String select = "select tablename from pg_tables order by tablename ";
					sql = PREFIX_DIALECT+select;
				}else if ("14".equals(dbtype)){
					String select = "select tablename from pg_tables order by tablename ";
					sql = PREFIX_DIALECT+select;
				}
				log.info("获取数据库表列表sql: "+sql);
				tableList = DB.query(dbRoute, sql, (resultSet) -> {
					List<String> fids = new ArrayList<>(resultSet.getFetchSize());
					while(resultSet.next()) {
						String table = resultSet.getString(1);
						if (StringUtils.isNotBlank(table)) {
							// The prefix test is case-sensitive.
							if (table.startsWith("t_")) {
								fids.add(resultSet.getString(1));
							}
						}
					}
					return fids;
				});
				if (!CollectionUtils.isEmpty(tableList)) {
					getPageCache().putBigObject(key, SerializationUtils.toJsonString(tableList));
				}else {
					return;
				}
			}catch (Exception e){
				log.error("getTableList error " + e);
			}
		}
		if (CollectionUtils.isEmpty(tableList)){
			return;
		}
		//前台使用list
		List<Map<String,Object>> fids = new ArrayList<>(tableList.size());
		for (String tableName : tableList) {
			Map<String, Object> fidsMap = new HashMap<>(tableList.size());
			if (!StringUtils.isNotBlank(tableName)) {
				continue;
			}
			// Names reaching here came from the t_ filter, so they have at least two characters
			// for substring.
			if (!tableName.substring(0, 2).equals("t_")) {
				continue;
			}
			fidsMap.put("name", tableName);
			fids.add(fidsMap);
		}
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		//设置控件属性 自动联想补充
		Map<String,Object> configMap = new HashMap<>(4);
		// Turns on real-time hints and autocomplete for the editor and passes the keyword list
		// from setBlacklist.
		configMap.put("k",TEXTAREA_SQLAREA);
		configMap.put("realTimeGetHint",true);
		configMap.put("autoComplete", true);
		configMap.put("keyWords", setBlacklist());
		clientViewProxy.addAction("u", configMap);
		//设置联想内容
		Map<String,Object> dataMap = new HashMap<>(2);
		// Each hint is a map holding only a name entry.
		dataMap.put("code", fids.toArray());
		dataMap.put("autoComplete",true);
		clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, "setHints", dataMap);
	}

	// 关键字设置黑白名单
	private Map<String, Object> setBlacklist() {
		// Five write and DDL keywords, sent under the blacklist key of the editor config.
		List<String> blacklist = new ArrayList<>(5);
		blacklist.add("DROP");
		blacklist.add("DELETE");
		blacklist.add("UPDATE");
		blacklist.add("INSERT");
		blacklist.add("CREATE");
		Map<String,Object> blacklistMap = new HashMap<>(1);
		blacklistMap.put("blacklist", blacklist);
		return blacklistMap;
	}

	public void getHints(Map<String, Object> word){

	}

	public void customHints(Map<String, Object> word){
		// Answers the editor's hint request, where word holds a list of lists of table names. Each
		// non-blank name becomes a hint entry, and its column names, when found, become that
		// entry's child list. The entry is added before its columns are fetched, so a table whose
		// lookup fails still shows as a plain name. Results go out through updateHints; a missing
		// instance or an empty request sends nothing.
		IDataModel model =getModel();
		String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
		DBRoute dbRoute = DBRoute.basedata;
		if (!StringUtils.isEmpty(dbRouteText)){
			dbRoute = DBRoute.of(dbRouteText);
		}
		DBInstance dbInstance = this.getDbInstance(dbRoute);
		if(dbInstance == null){
			return;
		}
		String dbtype = dbInstance.getDbtype();
		List tableNames = (List)word.get("word");
		if (CollectionUtils.isEmpty(tableNames)){
			return;
		}
		List<Map<String,Object>> idsList = new ArrayList<>(8);
		for (Object objects : tableNames) {
			List tables = (List)objects;
			for (Object name : tables) {
				String tableName =name.toString();
				try {
					if (!StringUtils.isNotBlank(tableName)){
						continue;
					}
					Map<String,Object> nameMap = new HashMap<>(8);
					nameMap.put("name", tableName);
					idsList.add(nameMap);
					List<Map<String, Object>> columnsList = getTableColumns(dbRoute, tableName,  dbInstance, dbtype);
					if(CollectionUtils.isEmpty(columnsList)){
						continue;
					}
					nameMap.put("child",columnsList);
				}catch (Exception e){
					log.error("sql customHints " + e.getMessage());
				}
			}
		}

		if (CollectionUtils.isEmpty(idsList)){
			return;
		}
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		Map<String,Object> configMap = new HashMap<>(1);
		configMap.put("k",TEXTAREA_SQLAREA);
		clientViewProxy.addAction("u", configMap);
		Map<String,Object> dataMap = new HashMap<>(2);
		dataMap.put("code", idsList);
		dataMap.put("autoComplete",true);
		clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, "updateHints", dataMap);
	}

	/**
	 * 获取表的列名集合
	 */
	private List<Map<String, Object>> getTableColumns(DBRoute dbRoute, String tableName, DBInstance dbInstance, String dbtype) throws Exception {
		// Runs the table's metadata query and wraps each row's second column as a name map. The
		// maps are gathered in childList from inside the callback; the callback's own returned
		// list is not used.
		List<Map<String, Object>> childList = new ArrayList<>();
		String sql = tableDefinitionSql(tableName, dbInstance, dbtype);
		List<String> ids = DB.query(dbRoute, sql, (resultSet) -> {
			List<String> fids = new ArrayList<>(resultSet.getFetchSize());
			while (resultSet.next()) {
				Map<String,Object> columnsMap = new HashMap<>(1);
				columnsMap.put("name", resultSet.getString(2));
				childList.add(columnsMap);
			}
			return fids;
		});
		return childList;
	}

}
