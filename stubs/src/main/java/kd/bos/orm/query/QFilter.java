// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition, evaluated in memory against DynamicObjects, members this app calls only.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.PropertyPath;

public class QFilter implements Serializable {
    /** converts texts such as "2024-01-31" to dates for comparing with date fields */
    private static final DynamicProperty DATE = new DynamicProperty("date", "date", null);
    private final String property;
    private final String cp;
    private final Object value;
    /** and/or 追加的条件，按 SQL 的优先级求值：and 先于 or */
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

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** a copy of this filter with copies of its and/or conditions */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            c.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** host: the properties this filter and its and/or conditions name */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] nest : nests) {
            list.addAll(((QFilter) nest[1]).properties());
        }
        return list;
    }

    /** host: whether obj matches; bound gives the entry rows already chosen (entry name -> row) */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean any = false;
        boolean all = testSelf(obj, bound);
        for (Object[] nest : nests) {
            boolean r = ((QFilter) nest[1]).test(obj, bound);
            if ("or".equals(nest[0])) {
                any = any || all;
                all = r;
            } else {
                all = all && r;
            }
        }
        return any || all;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (property.matches("\\d+")) { // "1 = 1"
            return matches(property);
        }
        for (Object v : PropertyPath.values(obj, property, bound)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && like(plain(v).toString(), String.valueOf(value));
            case "not like":
                return v == null || !like(plain(v).toString(), String.valueOf(value));
            default:
                // Any operator not handled above throws here, whereas the platform's QCP offers
                // further operators that a caller may pass.
                throw new IllegalArgumentException("QFilter: unsupported compare '" + cp + "'");
        }
    }

    private boolean in(Object v) {
        for (Object e : elements(value)) {
            if (compare(v, e) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> elements(Object value) {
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

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return String.valueOf(((LocaleString) v).getLocaleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** compares as the database would: numbers by value, dates by time, the rest as text */
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return ((Date) DATE.convert(a)).compareTo((Date) DATE.convert(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = number(a);
            BigDecimal db = number(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
