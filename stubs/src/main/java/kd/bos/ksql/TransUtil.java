// Stand-in for the platform: translates SQL into the dialect of a database type.
package kd.bos.ksql;

import java.util.StringJoiner;

import org.apache.calcite.config.Lex;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

import kd.bos.ksql.formater.FormatOptions;

public final class TransUtil {
    private TransUtil() {
    }

    public static String translate(String ksql, int dbType, FormatOptions options) throws Exception {
        SqlDialect dialect = switch (dbType) {
            case 3 -> MssqlSqlDialect.DEFAULT;
            case 5 -> PostgresqlSqlDialect.DEFAULT;
            case 6 -> MysqlSqlDialect.DEFAULT;
            case 8 -> OracleSqlDialect.DEFAULT;
            default -> throw new IllegalArgumentException("Unknown database type " + dbType);
        };
        SqlParser.Config config = SqlParser.config().withLex(Lex.MYSQL).withConformance(SqlConformanceEnum.LENIENT);
        // Each statement of the text, in order, joined by semicolons as they came in.
        StringJoiner sqls = new StringJoiner(";\n", "", ksql.strip().endsWith(";") ? ";" : "");
        for (SqlNode node : SqlParser.create(ksql, config).parseStmtList()) {
            // Order and limit go into the SELECT itself, where every dialect writes its limit (SQL Server: TOP).
            if (node instanceof SqlOrderBy o && o.query instanceof SqlSelect q) {
                q.setOrderBy(o.orderList.size() == 0 ? null : o.orderList);
                q.setOffset(o.offset);
                q.setFetch(o.fetch);
                node = q;
            }
            SqlPrettyWriter writer = new SqlPrettyWriter(SqlPrettyWriter.config().withDialect(dialect)
                .withAlwaysUseParentheses(false).withSelectListItemsOnSeparateLines(false)
                .withUpdateSetListNewline(false).withIndentation(0)) {
                // A plain BETWEEN, which every database takes: ASYMMETRIC is its meaning anyway.
                @Override
                public void sep(String sep, boolean printFirst) {
                    if (!"ASYMMETRIC".equals(sep)) {
                        super.sep(sep, printFirst);
                    }
                }
            };
            node.unparse(writer, 0, 0);
            sqls.add(writer.toSqlString().getSql());
        }
        return sqls.toString();
    }
}
