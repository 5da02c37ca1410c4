// Stand-in for the host platform's query filter: field, operator, value, with and/or nesting.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operators: = != <> > >= < <= in "not in" like "not like" "is null" "is not null". The field may be
 * "ref" or "ref_id" (id compare), "ref.field", or "entry.field" (matches when some entry row matches).
 * and/or append to this filter and return it: a.and(b).or(c) is ((a AND b) OR c).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Set<String> OPS = new HashSet<>(Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in",
            "not in", "like", "not like", "is null", "is not null"));

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? "" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("unsupported filter operator '" + cp + "'");
        }
        this.property = property;
        this.cp = op;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Nest("AND", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Nest("OR", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** The operator, lower case. */
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    /** One and/or step appended to a filter. */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    @Override
    public String toString() {
        Object v = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        String s = property + " " + cp + (cp.startsWith("is ") ? "" : " " + v);
        for (Nest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }
}
