// Stand-in for the host report platform's class of this name.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.LocalDataSet;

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

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + LocalDataSet.literal(value));
        if (ands.isEmpty()) {
            return text.toString();
        }
        for (QFilter filter : ands) {
            text.append(" and ").append(filter);
        }
        return "(" + text + ")";
    }
}
