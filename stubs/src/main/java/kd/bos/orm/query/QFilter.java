// Stand-in for the platform: a query condition on a (dotted) property path, joined with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public boolean test(DynamicObject obj) {
        return testAll(new QFilter[] {this}, obj);
    }

    // As SQL joins an entity with its entries: the object matches when, with one row taken from each
    // entry that the filters name (none from an empty one), all filters hold.
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        List<String> entries = new ArrayList<>();
        for (QFilter f : all) {
            if (f != null) {
                f.entries(obj, entries);
            }
        }
        return testRows(all, obj, entries, new HashMap<>());
    }

    private static boolean testRows(QFilter[] filters, DynamicObject obj, List<String> entries, Map<String, Object> rows) {
        if (rows.size() == entries.size()) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, rows)) {
                    return false;
                }
            }
            return true;
        }
        String entry = entries.get(rows.size());
        List<Object> candidates = new ArrayList<>((Collection<?>) obj.get(entry));
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object row : candidates) {
            rows.put(entry, row);
            if (testRows(filters, obj, entries, rows)) {
                return true;
            }
            rows.remove(entry);
        }
        return false;
    }

    private void entries(DynamicObject obj, List<String> out) {
        String head = property.split("\\.")[0];
        if (obj.get(head) instanceof Collection && !out.contains(head)) {
            out.add(head);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).entries(obj, out);
        }
    }

    private boolean test(DynamicObject obj, Map<String, Object> rows) {
        boolean result = testSelf(obj, rows);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    // A null value matches no condition, as in SQL.
    private boolean testSelf(DynamicObject obj, Map<String, Object> rows) {
        List<Object> values = new ArrayList<>();
        int dot = property.indexOf('.');
        String head = dot < 0 ? property : property.substring(0, dot);
        if (rows.containsKey(head)) {
            collect(rows.get(head), dot < 0 ? "" : property.substring(dot + 1), values);
        } else {
            collect(obj, property, values);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        for (Object v : values) {
            if (v != null && matches(v) != negative) { // a value (a row of a nested entry) that meets the condition counts
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "in":
            case "not in":
                Collection<?> c = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                for (Object item : c) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            // Any other operator, such as >, <=, or is null, lands here and tests only whether the
            // string forms are equal, so is null never matches; the platform's query applies the
            // operator itself.
            default:
                return same(v, value);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : String.valueOf(a).equals(String.valueOf(b));
    }

    static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            if (path.isEmpty()) {
                out.add(obj);
            }
            return;
        }
        if (path.isEmpty()) {
            out.add(((DynamicObject) obj).getPkValue());
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        collect(((DynamicObject) obj).get(head), dot < 0 ? "" : path.substring(dot + 1), out);
    }
}
