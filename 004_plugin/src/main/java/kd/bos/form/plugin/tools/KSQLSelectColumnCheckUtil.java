/*
 * Checks that SQL text is a single SELECT with a non-empty column list, throwing KDBizException
 * with a localised or parser-derived message otherwise. check parses the text, then hasColumns
 * recurses through set operations such as UNION, where every branch must have columns, and through
 * parenthesised selects. parserMessage is shared with DataBaseSystemTableInfo to turn JSqlParser
 * errors into one trimmed line.
 */
package kd.bos.form.plugin.tools;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Accepts only one SELECT statement whose column list parses.
 */
public class KSQLSelectColumnCheckUtil {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	private KSQLSelectColumnCheckUtil() {
	}

	public static void check(String sql) {
		Statement statement;
		try {
			// parse accepts exactly one statement
			statement = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			throw new KDBizException(parserMessage(e));
		}
		if (!hasColumns(statement)) {
			throw new KDBizException(ResManager.loadKDString("只能执行一条带有查询列的SELECT语句。",
					"KSQLSelectColumnCheckUtil_0", BOS_FORM_BUSINESS));
		}
	}

	private static boolean hasColumns(Statement statement) {
		if (statement instanceof PlainSelect) {
			PlainSelect select = (PlainSelect) statement;
			return select.getSelectItems() != null && !select.getSelectItems().isEmpty();
		}
		if (statement instanceof SetOperationList) {
			for (Select select : ((SetOperationList) statement).getSelects()) {
				if (!hasColumns(select)) {
					return false;
				}
			}
			return true;
		}
		// Any other statement type, including every non-SELECT statement, yields false.
		return statement instanceof ParenthesedSelect && hasColumns(((ParenthesedSelect) statement).getSelect());
	}

	/**
	 * The parser's own message, without its long list of expected tokens.
	 */
	static String parserMessage(JSQLParserException e) {
		// The cause carries the parse error text when present; otherwise the exception itself is
		// used.
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		String message = cause.getMessage() == null ? e.toString() : cause.getMessage();
		// cut > 0 rather than >= 0, so a message that starts with "Was expecting" is kept whole
		// instead of becoming empty.
		int cut = message.indexOf("Was expecting");
		// Drops a leading class-name prefix such as "net.sf.jsqlparser.parser.ParseException: "
		// and collapses line breaks and runs of spaces into single spaces.
		return (cut > 0 ? message.substring(0, cut) : message).replaceFirst("^[\\w.]+Exception: ", "").replaceAll("\\s+", " ").trim();
	}
}
