// Stand-in for the server's persistence framework (query API): a query that reads rows.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    /** The selected columns; none means every column of the base table. */
    List<Column> getSelectColumns();

    Table getBaseTable();

    String toSQL(List<Object> params);
}
