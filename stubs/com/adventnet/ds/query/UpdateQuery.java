// Stand-in for the server's persistence framework (query API): a query that changes the rows of one table.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    String toSQL(List<Object> params);
}
