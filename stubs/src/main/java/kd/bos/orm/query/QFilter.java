// Stands in for the platform's query filter: a condition on a property path, joined to others by
// and/or, evaluated on stored entities.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/**
 * Conditions are evaluated here in memory, each on the value that the resolver passed to test
 * returns for its property path, and the methods below do the comparing, pattern matching and null
 * handling; the platform's filter is instead turned into a query that the database evaluates, so
 * results on edge values such as mixed text and numbers can differ.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Joined filters in order, each with "and" or "or"; they apply left to right. */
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

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path that this filter and its joined filters name. */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    /** Whether the values that the resolver gives for the property paths meet this filter. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (cp) {
            case "=": return actual != null && value != null && compare(actual, value) == 0;
            case "!=": case "<>": return actual != null && value != null && compare(actual, value) != 0;
            case ">": return actual != null && value != null && compare(actual, value) > 0;
            case ">=": return actual != null && value != null && compare(actual, value) >= 0;
            case "<": return actual != null && value != null && compare(actual, value) < 0;
            case "<=": return actual != null && value != null && compare(actual, value) <= 0;
            case "in": return actual != null && in(actual);
            case "not in": return actual != null && !in(actual);
            case "like": return actual != null && like(actual);
            case "not like": return actual != null && !like(actual);
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            default: throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object item : values(value)) {
            if (item != null && compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Compares two values as dates, as numbers when both are numbers, else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Date || b instanceof Date) {
            return ((Date) DynamicObject.convert(EntityType.DATE, a)).compareTo((Date) DynamicObject.convert(EntityType.DATE, b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) DynamicObject.convert(EntityType.BOOLEAN, a), (Boolean) DynamicObject.convert(EntityType.BOOLEAN, b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }
}
