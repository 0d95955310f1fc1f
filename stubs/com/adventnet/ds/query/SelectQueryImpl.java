// Stand-in for the server's persistence framework (query API): a query that reads rows.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public String toSQL(List<Object> params) {
        List<String> names = new ArrayList<>();
        selectColumns.forEach(column -> names.add(column.toSQL()));
        StringBuilder sql = new StringBuilder("SELECT ").append(names.isEmpty() ? "*" : String.join(", ", names))
                .append(" FROM ").append(Column.quote(baseTable.getTableName()));
        joins.forEach(join -> sql.append(join.toSQL()));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        List<String> sorts = new ArrayList<>();
        sortColumns.forEach(sortColumn -> sorts.add(sortColumn.toSQL()));
        if (!sorts.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", sorts));
        }
        return sql.toString();
    }
}
