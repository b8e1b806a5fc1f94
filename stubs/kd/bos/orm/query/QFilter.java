// Stand-in for the host platform: a query condition evaluated against in-memory rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Ref;

/**
 * Tests a condition against rows already held in memory rather than turning it into SQL as the
 * platform's QFilter does.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    // ---------------------------------------------------------------- evaluation (host internals)

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        boolean r = testSelf(row);
        for (QFilter n : nests) {
            r = r && n.test(row);
        }
        return r;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actual = valuesAt(row, property);
        switch (cp) {
            case "=":
                return anyMatch(actual, value);
            case "<>":
                return !anyMatch(actual, value);
            case "in":
                return anyIn(actual, value);
            default:
                // Only =, <> and in are supported here; other compare types, such as > or like,
                // throw, whereas the platform's QFilter accepts them.
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    /** The value(s) at a dotted path; a reference gives its id, a multi reference each id. */
    private static List<Object> valuesAt(DynamicObject row, String path) {
        int dot = path.lastIndexOf('.');
        Object v;
        String last = path;
        DynamicObject owner = row;
        if (dot > 0) {
            Object head = row.get(path.substring(0, dot));
            last = path.substring(dot + 1);
            owner = head instanceof DynamicObject ? (DynamicObject) head : null;
        }
        List<Object> out = new ArrayList<>();
        if (owner == null) {
            out.add(null);
            return out;
        }
        Object raw = owner.rawValues().get(last);
        if (raw instanceof Ref || raw instanceof DynamicObject) {
            v = DynamicObject.keyOf(raw);
        } else {
            v = owner.get(last);
        }
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) v) {
                out.add(r.containsProperty("fbasedataid_id") ? r.get("fbasedataid_id") : r.getPkValue());
            }
            if (out.isEmpty()) {
                out.add(null);
            }
        } else if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.add(DynamicObject.keyOf(o));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
        } else {
            out.add(DynamicObject.keyOf(v));
        }
        return out;
    }

    private static boolean anyMatch(List<Object> actual, Object expected) {
        for (Object a : actual) {
            if (same(a, DynamicObject.keyOf(expected))) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyIn(List<Object> actual, Object expected) {
        Collection<?> options;
        if (expected instanceof Collection) {
            options = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            options = Arrays.asList((Object[]) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                l.add(java.lang.reflect.Array.get(expected, i));
            }
            options = l;
        } else {
            options = Arrays.asList(expected);
        }
        for (Object o : options) {
            if (anyMatch(actual, o)) {
                return true;
            }
        }
        return false;
    }

    /** Equality: "" equals null; numbers and strings compare by string form. */
    public static boolean same(Object a, Object b) {
        if (a == null || "".equals(a)) {
            return b == null || "".equals(b);
        }
        if (b == null) {
            return false;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return text(a).equals(text(b));
    }

    private static String text(Object o) {
        if (o instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) o).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (o instanceof Double || o instanceof Float) {
            return text(BigDecimal.valueOf(((Number) o).doubleValue()));
        }
        if (o instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
        }
        return o.toString();
    }

    public static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            return text(a).compareTo(text(b));
        }
        try {
            return new BigDecimal(text(a)).compareTo(new BigDecimal(text(b)));
        } catch (NumberFormatException e) {
            return text(a).compareTo(text(b));
        }
    }

    /** Order such as "reachdate desc,createtime asc"; nulls first ascending; ties keep the id order. */
    public static Comparator<DynamicObject> orderComparator(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String path = words[0];
            final boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (x, y) -> {
                Object a = valuesAt(x, path).get(0);
                Object b = valuesAt(y, path).get(0);
                int r;
                if (a == null || "".equals(a)) {
                    r = (b == null || "".equals(b)) ? 0 : -1;
                } else if (b == null || "".equals(b)) {
                    r = 1;
                } else {
                    r = compare(a, b);
                }
                return desc ? -r : r;
            };
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }
}
