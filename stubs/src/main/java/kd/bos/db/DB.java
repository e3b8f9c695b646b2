// Stand-in for the platform: SQL over JDBC on the local PostgreSQL that every route maps to.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Settings;
import kd.bos.xdb.QueryTimeout;

public final class DB {
    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> READ_ONLY = new ThreadLocal<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static boolean schemaDone;

    private interface Work<T> {
        T run(PreparedStatement ps) throws SQLException;
    }

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        run(sql, params, PreparedStatement::execute);
    }

    /**
     * The route and algoKey are ignored, and every row is read into memory before the data set is
     * returned.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new ListDataSet(query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }));
    }

    public static QueryTimeout timeout(int seconds) {
        Integer prev = TIMEOUT.get();
        TIMEOUT.set(seconds);
        return new QueryTimeout(() -> TIMEOUT.set(prev));
    }

    // The thread's statements run read-only until the context closes.
    public static ThreadReadWriteContext beginThreadRead(String name) {
        Boolean prev = READ_ONLY.get();
        READ_ONLY.set(true);
        return new ThreadReadWriteContext(() -> READ_ONLY.set(prev));
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Connection connect() throws SQLException {
        String url = String.format("jdbc:postgresql://%s:%s/%s?stringtype=unspecified&readOnlyMode=always",
                Settings.get("db.host"), Settings.get("db.port"), Settings.get("db.name"));
        Connection c = DriverManager.getConnection(url, Settings.get("db.user"), Settings.get("db.password"));
        if (!schemaDone) {
            try (Statement st = c.createStatement()) {
                for (String res : Settings.get("db.schema").split(",")) {
                    InputStream in = DB.class.getResourceAsStream("/" + res.trim());
                    if (in == null) {
                        continue;
                    }
                    try (in) {
                        for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("(?m);\\s*$")) {
                            if (!s.isBlank()) {
                                st.execute(s);
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            schemaDone = true;
        }
        return c;
    }

    private static <T> T run(String sql, Object[] params, Work<T> work) {
        String text = sql.strip();
        if (text.startsWith("/*dialect*/")) {
            text = text.substring("/*dialect*/".length());
        }
        Connection tx = TXHandle.current();
        try (Connection own = tx == null ? connect() : null;
             PreparedStatement ps = (tx == null ? own : tx).prepareStatement(text)) {
            if (own != null && READ_ONLY.get() != null) {
                own.setReadOnly(true);
            }
            if (TIMEOUT.get() != null) {
                ps.setQueryTimeout(TIMEOUT.get());
            }
            for (int i = 0; params != null && i < params.length; i++) {
                Object v = params[i] instanceof SqlParameter p ? p.getValue() : params[i];
                if (v instanceof java.util.Date d && !(v instanceof Timestamp)) {
                    v = new Timestamp(d.getTime());
                } else if (v instanceof Character) {
                    v = v.toString();
                }
                ps.setObject(i + 1, v);
            }
            return work.run(ps);
        } catch (SQLException e) {
            String code = "57014".equals(e.getSQLState()) ? "bos.sQLRWTimeOut" : "bos.sqlError";
            throw new KDException(e, new ErrorCode(code, String.valueOf(e.getMessage()).replace("%", "%%")));
        }
    }
}
