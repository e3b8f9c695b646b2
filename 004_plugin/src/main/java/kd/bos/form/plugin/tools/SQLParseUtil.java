/*
 * Blocks SQL that calls a listed function or a function of a listed package by throwing
 * KDBizException naming the call. checkSQLFunction parses the SQL, lets Walker collect every
 * function name, and matches the last name part against FORBIDDEN_FUNCTIONS and the part before it
 * against FORBIDDEN_PACKAGES. When parsing or walking fails, it falls back to searching the raw
 * text with FORBIDDEN_CALL. DataBaseSystemTableInfo reuses Walker for its column list.
 */
package kd.bos.form.plugin.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Rejects SQL that calls functions which sleep, read or write files, or reach other servers.
 */
public class SQLParseUtil {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final Set<String> FORBIDDEN_FUNCTIONS = new HashSet<>(Arrays.asList(
			"pg_sleep", "pg_sleep_for", "pg_sleep_until", "sleep", "benchmark",
			"load_file", "pg_read_file", "pg_read_binary_file", "pg_ls_dir", "pg_stat_file", "lo_import", "lo_export",
			"bfilename", "dblink", "dblink_exec", "dblink_connect", "dblink_send_query", "httpuritype",
			"xp_cmdshell", "xp_dirtree", "openrowset", "opendatasource", "openquery"));
	private static final Set<String> FORBIDDEN_PACKAGES = new HashSet<>(Arrays.asList(
			"utl_http", "utl_file", "utl_tcp", "utl_smtp", "utl_inaddr", "dbms_lock", "dbms_pipe"));
	/**
	 * A function name followed by "(" fills group 1 and a package name followed by "." fills group
	 * 2; \b stops matches inside longer names, so "mysleep(" does not match.
	 */
	private static final Pattern FORBIDDEN_CALL = Pattern.compile("(?i)\\b(" + String.join("|", FORBIDDEN_FUNCTIONS)
			+ ")\\s*\\(|\\b(" + String.join("|", FORBIDDEN_PACKAGES) + ")\\s*\\.");

	private SQLParseUtil() {
	}

	public static void checkSQLFunction(String sql) {
		Walker walker = new Walker();
		String found = null;
		try {
			walker.walk(CCJSqlParserUtil.parse(sql));
			for (String name : walker.functions) {
				// Quotes are removed and the name is split on dots, so "SYS"."UTL_HTTP"."REQUEST"
				// gives sys, utl_http, request and is caught by its package part.
				String[] parts = name.toLowerCase(Locale.ENGLISH).replace("\"", "").split("\\.");
				// parts.length > 1 keeps the package lookup away from unqualified names such as
				// sleep.
				if (FORBIDDEN_FUNCTIONS.contains(parts[parts.length - 1].trim())
						|| parts.length > 1 && FORBIDDEN_PACKAGES.contains(parts[parts.length - 2].trim())) {
					found = name;
					break;
				}
			}
		} catch (JSQLParserException | RuntimeException e) {
			Matcher matcher = FORBIDDEN_CALL.matcher(sql);
			if (matcher.find()) {
				// Only one of the two groups is set for a match, depending on which alternative
				// matched.
				found = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			}
		}
		if (found != null) {
			throw new KDBizException(String.format(ResManager.loadKDString("SQL语句中调用了禁止使用的函数：%s，取消操作。",
					"SQLParseUtil_0", BOS_FORM_BUSINESS), found));
		}
	}

	/**
	 * Visits the whole statement and collects the names of the functions it calls and the columns it names.
	 */
	static class Walker extends TablesNamesFinder {
		final List<String> functions = new ArrayList<>();
		final List<Column> columns = new ArrayList<>();

		void walk(Statement statement) {
			// Prepares the inherited TablesNamesFinder state before this visitor is accepted; walk
			// is the only method here that does so.
			init(false);
			statement.accept(this);
		}

		@Override
		public void visit(Function function) {
			// A nameless function is recorded as "", which matches neither forbidden set.
			functions.add(function.getName() == null ? "" : function.getName());
			// Calling super keeps the inherited traversal going below this node.
			super.visit(function);
		}

		@Override
		public void visit(TableFunction tableFunction) {
			// Routes a table function through visit(Function) so its name is collected like any
			// other call.
			visit(tableFunction.getFunction());
			super.visit(tableFunction);
		}

		@Override
		public void visit(Column column) {
			// Column objects are kept as found, so callers can report the name as it was written.
			columns.add(column);
			super.visit(column);
		}
	}
}
