/*
 * Decides whether a table name falls in a database's system catalogs and whether a SELECT names a
 * credential-like column. isSystemTable lowercases the name, splits it on dots, strips a wrapping
 * quote, backtick or bracket from each part and matches every part against the catalog lists
 * chosen by the database type code. useSensitiveColumnList parses the SQL with JSqlParser,
 * collects columns with SQLParseUtil.Walker and reports the first column whose name contains a
 * credential word; parse errors and non-SELECT statements are reported under the same key.
 */
package kd.bos.form.plugin.tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

/**
 * Knows each database type's system catalogs and the credential columns a query must not read.
 */
public class DataBaseSystemTableInfo {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String HAVE_SENSITIVE_OR_ERROR = "haveSensitiveOrError";
	private static final String[] POSTGRESQL = {"pg_*", "information_schema"};
	private static final String[] MYSQL = {"information_schema", "mysql", "performance_schema", "sys"};
	private static final String[] ORACLE = {"dba_*", "all_*", "user_*", "v$*", "sys"};
	private static final String[] SQLSERVER = {"sys", "information_schema", "master", "msdb"};
	private static final String[] SENSITIVE_COLUMNS = {"password", "salt", "secret", "token"};

	private DataBaseSystemTableInfo() {
	}

	/**
	 * A schema-qualified name counts as a system table by its schema or by its table.
	 */
	public static boolean isSystemTable(String table, String dbType) {
		if (table == null) {
			return false;
		}
		// Each part is tested, so with type "2" "sys.orders" matches by its schema, and with type
		// "1" "app.pg_class" matches by its table.
		for (String part : table.toLowerCase(Locale.ENGLISH).split("\\.")) {
			// Removes one leading and one trailing wrapper character, e.g. "[dbo]" becomes "dbo"
			// and "`mysql`" becomes "mysql".
			part = part.trim().replaceAll("^[\"`\\[]|[\"`\\]]$", "");
			for (String[] catalogs : catalogsOf(dbType)) {
				for (String catalog : catalogs) {
					// A trailing * turns the entry into a prefix, so "v$*" matches "v$session";
					// other entries must equal the part exactly.
					if (catalog.endsWith("*") ? part.startsWith(catalog.substring(0, catalog.length() - 1)) : part.equals(catalog)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static String[][] catalogsOf(String dbType) {
		// A null type becomes "" and, like any unlisted code, is checked against all four lists.
		switch (dbType == null ? "" : dbType) {
			case "1":
			case "14":
			case "15":
				return new String[][] {POSTGRESQL};
			case "2":
				return new String[][] {MYSQL};
			case "0":
			case "3":
				return new String[][] {ORACLE};
			case "6":
				return new String[][] {SQLSERVER};
			default:
				return new String[][] {POSTGRESQL, MYSQL, ORACLE, SQLSERVER};
		}
	}

	/**
	 * Puts a message under "haveSensitiveOrError" when the SELECT names a credential column or cannot be parsed.
	 */
	public static Map<String, String> useSensitiveColumnList(String sql) {
		// An empty map means no problem was found; at most one message is ever stored.
		Map<String, String> result = new HashMap<>(1);
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			result.put(HAVE_SENSITIVE_OR_ERROR, KSQLSelectColumnCheckUtil.parserMessage(e));
			return result;
		}
		if (!(statement instanceof Select)) {
			result.put(HAVE_SENSITIVE_OR_ERROR, ResManager.loadKDString("只能执行SELECT语句。",
					"DataBaseSystemTableInfo_0", BOS_FORM_BUSINESS));
			return result;
		}
		SQLParseUtil.Walker walker = new SQLParseUtil.Walker();
		walker.walk(statement);
		// Each collected column is checked in visit order, and the first hit ends the scan.
		for (Column column : walker.columns) {
			// Quotes are dropped and case is folded before a substring match, so "user_password"
			// or "API_TOKEN" both hit; the message shows the column name as written.
			String name = column.getColumnName().replace("\"", "").replace("`", "").toLowerCase(Locale.ENGLISH);
			for (String sensitive : SENSITIVE_COLUMNS) {
				if (name.contains(sensitive)) {
					result.put(HAVE_SENSITIVE_OR_ERROR, String.format(ResManager.loadKDString("查询语句中包含敏感字段：%s，查询语句禁止执行。",
							"DataBaseSystemTableInfo_1", BOS_FORM_BUSINESS), column.getColumnName()));
					return result;
				}
			}
		}
		return result;
	}
}
