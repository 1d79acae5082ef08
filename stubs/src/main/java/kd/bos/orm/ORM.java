// Stand-in for the platform's ORM: ids, and the loading and saving of whole objects for the data stand-in.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new id; every entity and entry row draws from the one sequence. */
    public long genLongId(String entity) {
        return DB.nextValue("SEQ_ID");
    }

    /** A new object of the entity with the metadata defaults. */
    public static DynamicObject newObject(String entity) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).getDefValue() != null) {
                obj.set(property.getName(), ((FieldProp) property).getDefValue());
            }
        }
        return obj;
    }

    /** The objects with those ids (Long or String; nulls skipped), with their entries. */
    public static DynamicObject[] load(String entity, Collection<?> ids) {
        List<Long> keys = ids.stream().filter(id -> id != null && !"".equals(id))
                .map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        return keys.isEmpty() ? new DynamicObject[0] : select(entity, keys);
    }

    /**
     * The objects that pass every filter, ordered by a list of paths such as "index" or
     * "number desc, name".
     */
    public static DynamicObject[] query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : select(entity, null)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.trim().split("\\s*,\\s*")) {
                String[] words = part.split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(o -> o.get(words[0]),
                        Comparator.nullsFirst(QFilter::compare));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject[] select(String entity, List<Long> ids) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        String where = ids == null ? "" : " WHERE FID IN (" + ids.stream().map(id -> "?").collect(Collectors.joining(",")) + ")";
        return DB.execute(connection -> {
            Map<Long, DynamicObject> objects = new HashMap<>();
            List<DynamicObject> ordered = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> row : rows(connection, type, "SELECT * FROM " + DB.table(type) + where + " ORDER BY FID", ids)) {
                objects.put((Long) row.getValue().getPkValue(), row.getValue());
                ordered.add(row.getValue());
            }
            for (DynamicProperty property : type.getProperties()) {
                if (property instanceof EntryProp && !objects.isEmpty()) {
                    EntryProp entry = (EntryProp) property;
                    String childWhere = ids == null ? "" : " WHERE FPARENTID IN (" + ids.stream().map(id -> "?").collect(Collectors.joining(",")) + ")";
                    String sql = "SELECT * FROM " + DB.childTable(type, entry) + childWhere + " ORDER BY FPARENTID, FSEQ";
                    for (Map.Entry<Long, DynamicObject> row : rows(connection, entry.getItemType(), sql, ids)) {
                        objects.get(row.getKey()).getDynamicObjectCollection(entry.getName()).add(row.getValue());
                    }
                }
            }
            return ordered.toArray(new DynamicObject[0]);
        });
    }

    /** The rows of a select as objects, each with its parent id (0 for a header row). */
    private static List<Map.Entry<Long, DynamicObject>> rows(Connection connection, EntityType type, String sql, List<Long> ids) throws Exception {
        List<Map.Entry<Long, DynamicObject>> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; ids != null && i < ids.size(); i++) {
                ps.setLong(i + 1, ids.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                boolean child = sql.contains("FPARENTID");
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    obj.set("id", rs.getLong("FID"));
                    for (DynamicProperty property : type.getProperties()) {
                        if (property instanceof FieldProp && !"id".equals(property.getName())) {
                            obj.set(property.getName(), rs.getObject(DB.column(property)));
                        }
                    }
                    result.add(Map.entry(child ? rs.getLong("FPARENTID") : 0L, obj));
                }
            }
        }
        return result;
    }

    /** Inserts new objects (a new id is left on them) and updates stored ones, entries with them. */
    public static void save(DynamicObject[] objects) {
        DB.execute(connection -> {
            for (DynamicObject obj : objects) {
                EntityType type = obj.getDataEntityType();
                long id = write(connection, type, DB.table(type), obj, null, 0);
                for (DynamicProperty property : type.getProperties()) {
                    if (property instanceof EntryProp) {
                        String table = DB.childTable(type, (EntryProp) property);
                        execute(connection, "DELETE FROM " + table + " WHERE FPARENTID = ?", id);
                        DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                        for (int i = 0; i < rows.size(); i++) {
                            write(connection, rows.get(i).getDataEntityType(), table, rows.get(i), id, i);
                        }
                    }
                }
            }
            return null;
        });
    }

    private static long write(Connection connection, EntityType type, String table, DynamicObject obj, Long parentId, int seq) throws Exception {
        long id = obj.getLong("id");
        if (id == 0L) {
            id = create().genLongId(type.getName());
            obj.set("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FieldProp) {
                columns.add(DB.column(property));
                Object value = obj.get(property.getName() + ("id".equals(property.getName()) || !(property instanceof BasedataProp) ? "" : "_id"));
                values.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
        }
        if (parentId != null) {
            columns.add("FPARENTID");
            values.add(parentId);
            columns.add("FSEQ");
            values.add(seq);
        }
        String sql = "MERGE INTO " + table + "(" + String.join(",", columns) + ") KEY(FID) VALUES ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")";
        execute(connection, sql, values.toArray());
        return id;
    }

    /** Deletes the objects with those ids, with their entry rows. */
    public static void delete(String entity, List<Long> ids) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        DB.execute(connection -> {
            for (Long id : ids) {
                for (DynamicProperty property : type.getProperties()) {
                    if (property instanceof EntryProp) {
                        execute(connection, "DELETE FROM " + DB.childTable(type, (EntryProp) property) + " WHERE FPARENTID = ?", id);
                    }
                }
                execute(connection, "DELETE FROM " + DB.table(type) + " WHERE FID = ?", id);
            }
            return null;
        });
    }

    private static void execute(Connection connection, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
