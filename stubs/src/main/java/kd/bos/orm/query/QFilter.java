// Stand-in for the host platform's query filter: keeps property, compare and value, and tests a row.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when every filter given matches the row; null filters are ignored. */
    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Nested filters are applied left to right. */
    public boolean test(DynamicObject row) {
        // Rows are tested here in Java, one at a time, whereas the platform's own filter is turned
        // into a database query.
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && filter.test(row) : result || filter.test(row);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> candidates = new ArrayList<>();
        resolve(row, property.split("\\."), 0, candidates);
        for (Object candidate : candidates) {
            if (compare(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** A path that crosses an entry yields one value per entry row; one that ends at a reference yields its id. */
    private static void resolve(Object current, String[] path, int index, List<Object> out) {
        if (index == path.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        Object next = ((DynamicObject) current).get(path[index]);
        if (next instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) next;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject entryRow : rows) {
                resolve(entryRow, path, index + 1, out);
            }
            return;
        }
        resolve(next, path, index + 1, out);
    }

    private boolean compare(Object candidate) {
        switch (cp) {
            case "=":
                return same(candidate, value);
            case "!=":
            case "<>":
                return !same(candidate, value);
            case "in":
                return values().stream().anyMatch(v -> same(candidate, v));
            case "not in":
                return values().stream().noneMatch(v -> same(candidate, v));
            case "like":
                return candidate != null && Pattern.compile(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(candidate.toString()).matches();
            case ">":
                return candidate != null && value != null && order(candidate, value) > 0;
            case ">=":
                return candidate != null && value != null && order(candidate, value) >= 0;
            case "<":
                return candidate != null && value != null && order(candidate, value) < 0;
            case "<=":
                return candidate != null && value != null && order(candidate, value) <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Numbers compare by value whatever their Java type; neither value is null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a).compareTo(b);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
