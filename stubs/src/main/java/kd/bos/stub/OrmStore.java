// Stand-in for the platform: the ORM store by entity name; it keeps and hands out copies. An entity or
// entry whose metadata names a table (its alias) is kept in that table on PostgreSQL, each field in
// the column its alias names: a header row under fid, an entry row under fentryid with its header's
// fid and its position fseq. Everything else is kept in memory.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final DBRoute SYS = DBRoute.of("sys");

    private OrmStore() {
    }

    public static void clear() {
        STORE.clear();
    }

    public static void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            DynamicObject stored = copy(obj, -1);
            obj.set("id", stored.getPkValue());
            write(stored, null, 0);
            if (stored.getDataEntityType().getAlias() == null) {
                STORE.computeIfAbsent(stored.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(stored.getPkValue(), stored);
            }
        }
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : stored(entity)) {
            DynamicObject obj = copy(stored, 8);
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(o -> (Comparable) o.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored, 8);
    }

    private static DynamicObject find(String entity, Object pk) {
        for (DynamicObject stored : pk == null ? new ArrayList<DynamicObject>() : stored(entity)) {
            if (String.valueOf(stored.getPkValue()).equals(String.valueOf(pk))) {
                return stored;
            }
        }
        return null;
    }

    // The stored objects of an entity: the rows of its table, or those in memory.
    private static List<DynamicObject> stored(String entity) {
        DynamicObjectType type = tableType(entity);
        return type != null ? read(type, null) : new ArrayList<>(STORE.getOrDefault(entity, new LinkedHashMap<>()).values());
    }

    private static DynamicObjectType tableType(String entity) {
        DynamicObjectType type = FormMetadata.exists(entity) ? FormMetadata.get(entity).getEntityType() : null;
        return type == null || type.getAlias() == null ? null : type;
    }

    // The rows of a type's table: all headers, or the entry rows of one header in their order.
    private static List<DynamicObject> read(DynamicObjectType type, Object parentId) {
        String sql = "select * from " + type.getAlias() + (parentId == null ? "" : " where fid = ? order by fseq");
        return DB.query(SYS, sql, parentId == null ? null : new Object[] {parentId}, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", rs.getObject(parentId == null ? "fid" : "fentryid"));
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p.getAlias() != null) {
                        row.set(p.getName(), rs.getObject(p.getAlias()));
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }

    // Writes the rows of a stored object and of its entries that are kept in tables; the copy kept
    // in memory leaves those entries out.
    private static void write(DynamicObject obj, Object parentId, int seq) {
        DynamicObjectType type = obj.getDataEntityType();
        List<String> columns = new ArrayList<>(parentId == null ? List.of("fid") : List.of("fentryid", "fid", "fseq"));
        List<Object> values = new ArrayList<>(parentId == null ? List.of(obj.getPkValue()) : List.of(obj.getPkValue(), parentId, seq));
        for (IDataEntityProperty p : type.getProperties()) {
            String table = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType().getAlias() : null;
            if (table != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                DB.execute(SYS, "delete from " + table + " where fid = ?", obj.getPkValue());
                for (int i = 0; i < rows.size(); i++) {
                    write(rows.get(i), obj.getPkValue(), i);
                }
                rows.clear();
            } else if (p.getAlias() != null) {
                columns.add(p.getAlias());
                values.add(obj.get(p.getName()));
            }
        }
        if (type.getAlias() != null) {
            if (parentId == null) {
                DB.execute(SYS, "delete from " + type.getAlias() + " where fid = ?", obj.getPkValue());
            }
            DB.execute(SYS, "insert into " + type.getAlias() + " (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
    }

    // depth < 0 stores: references become primary keys and new rows get ids; otherwise references
    // are resolved from the store, depth levels deep.
    private static DynamicObject copy(DynamicObject src, int depth) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = src.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(p.getName());
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject row : depth >= 0 && rowType.getAlias() != null ? read(rowType, src.getPkValue())
                    : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
            } else if (p instanceof BasedataProp) {
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                String ref = ((BasedataProp) p).getBaseEntityId();
                if (depth < 0 || pk == null) {
                    dst.set(p.getName(), pk);
                } else if (depth > 0 && (STORE.containsKey(ref) || tableType(ref) != null)) {
                    DynamicObject stored = find(ref, pk);
                    dst.set(p.getName(), stored == null ? null : copy(stored, depth - 1));
                } else if (!FormMetadata.exists(ref)) {
                    dst.set(p.getName(), pk);
                } else {
                    DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(ref));
                    stub.set("id", pk);
                    dst.set(p.getName(), stub);
                }
            } else {
                dst.set(p.getName(), v);
            }
        }
        if (depth < 0 && (dst.getPkValue() == null || "0".equals(dst.getPkValue().toString()))) {
            src.set("id", DB.genGlobalLongId());
            dst.set("id", src.getPkValue());
        }
        return dst;
    }
}
