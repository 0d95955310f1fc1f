// Stand-in for the server's persistence framework (query API): a condition on columns, rendered as
// SQL with its values as parameters, or checked against the rows that a DataObject holds.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, String operator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(null, null, 0, this, criteria, "AND");
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(null, null, 0, this, criteria, "OR");
    }

    /** Renders the condition, adding its values to params in the order of their placeholders. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String name = column.toSQL();
        if (value == null) {
            return name + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        if (comparator == QueryConstants.NOT_IN) {
            Object[] values = (Object[]) value;
            params.addAll(Arrays.asList(values));
            return name + " NOT IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
        }
        params.add(value);
        return name + new String[]{" = ?", " <> ?", " > ?", " < ?"}[comparator];
    }

    public boolean matches(Row row) {
        if (operator != null) {
            return operator.equals("AND") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object held = row.get(column.getColumnName());
        if (value == null) {
            return (held == null) == (comparator == QueryConstants.EQUAL);
        }
        if (held == null) {
            return false;
        }
        if (comparator == QueryConstants.NOT_IN) {
            return Arrays.stream((Object[]) value).noneMatch(v -> compare(held, v) == 0);
        }
        int order = compare(held, value);
        return new boolean[]{order == 0, order != 0, order > 0, order < 0}[comparator];
    }

    private static int compare(Object held, Object value) {
        if (held instanceof Number || value instanceof Number) {
            return new BigDecimal(held.toString()).compareTo(new BigDecimal(value.toString()));
        }
        return held.toString().compareTo(value.toString());
    }
}
