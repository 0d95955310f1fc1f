// Stand-in for the server's persistence framework (query API): a query that changes the rows of one table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public String toSQL(List<Object> params) {
        List<String> sets = new ArrayList<>();
        updateColumns.forEach((name, value) -> {
            sets.add(Column.quote(name) + " = ?");
            params.add(value);
        });
        String sql = "UPDATE " + Column.quote(tableName) + " SET " + String.join(", ", sets);
        return criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params);
    }
}
