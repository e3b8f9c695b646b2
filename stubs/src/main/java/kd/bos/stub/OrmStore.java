// Stand-in for the platform: the in-memory ORM store by entity name; it keeps and hands out copies.
package kd.bos.stub;

import java.util.ArrayList;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private OrmStore() {
    }

    public static void clear() {
        STORE.clear();
    }

    public static void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            Map<Object, DynamicObject> table =
                STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>());
            DynamicObject stored = copy(obj, -1);
            table.put(stored.getPkValue(), stored);
            obj.set("id", stored.getPkValue());
        }
    }

    public static void delete(String entity, Object pk) {
        STORE.getOrDefault(entity, new LinkedHashMap<>()).remove(pk);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(STORE.getOrDefault(entity, new LinkedHashMap<>()).values())) {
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
        DynamicObject stored = pk == null ? null : STORE.getOrDefault(entity, new LinkedHashMap<>()).get(toKey(entity, pk));
        return stored == null ? null : copy(stored, 8);
    }

    private static Object toKey(String entity, Object pk) {
        for (Object key : STORE.getOrDefault(entity, new LinkedHashMap<>()).keySet()) {
            if (String.valueOf(key).equals(String.valueOf(pk))) {
                return key;
            }
        }
        return pk;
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
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
            } else if (p instanceof BasedataProp) {
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                String ref = ((BasedataProp) p).getBaseEntityId();
                if (depth < 0 || pk == null) {
                    dst.set(p.getName(), pk);
                } else if (depth > 0 && STORE.containsKey(ref)) {
                    DynamicObject stored = STORE.get(ref).get(toKey(ref, pk));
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
