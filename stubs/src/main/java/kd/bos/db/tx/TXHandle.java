// Stand-in for the platform's transaction handle: one connection bound to the thread until close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TXHandle {
    private final Connection connection;
    private boolean rollback;

    TXHandle() {
        try {
            // A transaction already on the thread is joined; only the outermost one commits.
            connection = DB.isBound() ? null : DB.open();
            if (connection != null) {
                connection.setAutoCommit(false);
                DB.bind(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    /** Rolls back when marked, else commits, and frees the thread. */
    public void close() {
        if (connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        } finally {
            DB.bind(null);
        }
    }
}
