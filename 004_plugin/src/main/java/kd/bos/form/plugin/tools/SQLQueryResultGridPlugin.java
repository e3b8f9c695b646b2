/*
 * Runs the query carried in the form's custom parameters and fills the result grid on the client.
 * afterBindData builds a DBRoute from the dbRoute parameter and runs sql through DB.query, whose
 * handler records every column label before reading the rows into ordered maps keyed by label. It
 * then asks SQLQueryAnalyzerPlugin for column definitions and sends them, and then the rows, to
 * the resultgrid control.
 */
package kd.bos.form.plugin.tools;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in of bd_ksql_result_grid: runs the SQL it is handed on its route and shows the columns and rows.
 */
public class SQLQueryResultGridPlugin extends AbstractFormPlugin {

	private static final String RESULT_GRID = "resultgrid";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		DBRoute route = DBRoute.of((String) parameter.getCustomParam("dbRoute"));
		List<String> colNames = new ArrayList<>();
		List<Map<String, Object>> rows = DB.query(route, (String) parameter.getCustomParam("sql"), resultSet -> {
			ResultSetMetaData metaData = resultSet.getMetaData();
			// JDBC columns are 1-based; getColumnLabel returns an alias given with AS rather than
			// the underlying column name.
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				colNames.add(metaData.getColumnLabel(i));
			}
			List<Map<String, Object>> list = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				// fseq is a 1-based row counter placed first in each LinkedHashMap, e.g. 1, 2, 3
				// for three rows.
				row.put("fseq", list.size() + 1);
				for (int i = 1; i <= colNames.size(); i++) {
					row.put(colNames.get(i - 1), resultSet.getObject(i));
				}
				list.add(row);
			}
			return list;
		});
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		// colNames is filled inside the query handler, so it is complete only after DB.query has
		// returned.
		clientViewProxy.invokeControlMethod(RESULT_GRID, "createColumns", new SQLQueryAnalyzerPlugin().createColumns(colNames));
		clientViewProxy.invokeControlMethod(RESULT_GRID, "setData", rows);
	}
}
