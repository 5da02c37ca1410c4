// Stand-in for the host platform's query filter: field, operator, value, with and nesting.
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
 * and appends to this filter and returns it.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Set<String> OPS = new HashSet<>(Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in",
            "not in", "like", "not like", "is null", "is not null"));

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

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
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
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

    /** The filters and-ed to this one. */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }
}
