// Stand-in for the HR platform's SQL helper: runs the SQL on the stand-in's database.
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }
}
