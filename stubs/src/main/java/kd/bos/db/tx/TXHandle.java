// Stand-in for the platform: a transaction on a connection that DB uses on this thread until closed (commits on close).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();
    private final Connection outer = CURRENT.get();
    private final Connection conn;

    TXHandle() {
        try {
            conn = DB.connect();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.sqlError", String.valueOf(e.getMessage()).replace("%", "%%")));
        }
        CURRENT.set(conn);
    }

    public static Connection current() {
        return CURRENT.get();
    }

    public void close() {
        CURRENT.set(outer);
        try (conn) {
            conn.commit();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.sqlError", String.valueOf(e.getMessage()).replace("%", "%%")));
        }
    }
}
