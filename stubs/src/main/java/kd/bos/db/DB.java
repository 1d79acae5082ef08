// Stand-in for the platform's database: an embedded H2 whose JDBC URL is the system property itc.db.url.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;

public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:itc;DB_CLOSE_DELAY=-1";
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<Connection> BOUND = new ThreadLocal<>();

    /** Work on a connection; throwing from it rolls back what it did. */
    public interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /** Runs on the thread's transaction connection when one is bound, else on a connection of its own. */
    public static <T> T execute(Work<T> work) {
        // Unlike the platform's DB, which takes a DBRoute and SQL text, this runs a callback on a
        // JDBC connection. Work on a connection bound by TXHandle is left for the handle to
        // commit. Otherwise each call commits or rolls back on its own. Checked exceptions come
        // out wrapped in KDException.
        try {
            if (BOUND.get() != null) {
                return work.run(BOUND.get());
            }
            try (Connection connection = open()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (Exception e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static Connection open() throws SQLException {
        String url = System.getProperty("itc.db.url", DEFAULT_URL);
        Connection connection = DriverManager.getConnection(url, "sa", "");
        // The tables of every stored entity are created from the metadata the first time each URL
        // is opened in the JVM. The platform works on tables that already exist and creates none
        // when it connects.
        if (!READY.contains(url)) {
            synchronized (READY) {
                if (READY.add(url)) {
                    createTables(connection);
                }
            }
        }
        return connection;
    }

    /** Binds a connection to the current thread (null unbinds). */
    public static void bind(Connection connection) {
        BOUND.set(connection);
    }

    public static boolean isBound() {
        return BOUND.get() != null;
    }

    /** The next value of a sequence, created on first use. */
    public static long nextValue(String sequence) {
        // Ids come from an H2 sequence that starts at 100001, so they are small and run in order,
        // unlike the long ids the platform generates.
        return execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence + " START WITH 100001");
                try (ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        });
    }

    public static String table(EntityType type) {
        String name = type instanceof QueryEntityType ? ((QueryEntityType) type).getBaseEntityName() : type.getName();
        return "T_" + name.toUpperCase(Locale.ROOT);
    }

    public static String childTable(EntityType type, EntryProp entry) {
        return table(type) + "_" + entry.getName().toUpperCase(Locale.ROOT);
    }

    public static String column(DynamicProperty property) {
        return "F" + property.getName().toUpperCase(Locale.ROOT) + (property instanceof BasedataProp ? "ID" : "");
    }

    private static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (MainEntityType type : EntityMetadataCache.getAll().values()) {
                if (type instanceof QueryEntityType) {
                    continue;
                }
                statement.execute("CREATE TABLE IF NOT EXISTS " + table(type) + "(" + columns(type, "") + ")");
                for (DynamicProperty property : type.getProperties()) {
                    if (property instanceof EntryProp) {
                        EntityType rows = ((EntryProp) property).getItemType();
                        statement.execute("CREATE TABLE IF NOT EXISTS " + childTable(type, (EntryProp) property)
                                + "(" + columns(rows, ", FPARENTID BIGINT, FSEQ INT") + ")");
                    }
                }
            }
        }
    }

    private static String columns(EntityType type, String more) {
        StringBuilder sql = new StringBuilder("FID BIGINT PRIMARY KEY").append(more);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !"id".equals(property.getName())) {
                sql.append(", ").append(column(property)).append(' ').append(sqlType(property));
            }
        }
        return sql.toString();
    }

    private static String sqlType(DynamicProperty property) {
        if (property instanceof BasedataProp) {
            return "BIGINT";
        } else if (property instanceof DecimalProp) {
            return "DECIMAL(30," + ((DecimalProp) property).getScale() + ")";
        } else if (property instanceof BooleanProp) {
            return "BOOLEAN";
        } else if (property instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        Object sample = property.convert(1);
        return sample instanceof Long ? "BIGINT" : sample instanceof Integer ? "INT" : "VARCHAR";
    }
}
