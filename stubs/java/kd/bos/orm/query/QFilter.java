// Stand-in for the host platform's query filter: field, operator, value, with and nesting.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Operators: = > >= < <= in "not in" like "is null" "is not null". The field may be "ref" or
 * "ref_id" (id compare), or "entry.field" (matches when some entry row matches).
 * and appends to this filter and returns it.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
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

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters and-ed to this one. */
    public List<QFilter> getAnds() {
        return ands;
    }
}
