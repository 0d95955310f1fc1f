// Stand-in for the server's persistence framework (query API): a join of two tables on columns.
package com.adventnet.ds.query;

public class Join {

    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    public Join(String baseTableName, String referencedTableName, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
    }

    /** Only INNER_JOIN is used, so every join is rendered as one. */
    public String toSQL() {
        StringBuilder sql = new StringBuilder(" INNER JOIN ").append(Column.quote(referencedTableName)).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(Column.getColumn(baseTableName, baseColumns[i]).toSQL())
                    .append(" = ").append(Column.getColumn(referencedTableName, referencedColumns[i]).toSQL());
        }
        return sql.toString();
    }
}
