// Stand-in for the server's persistence framework (query API): a column of a table.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    private Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The quoted SQL name; FROM and TO are keywords, so every name is quoted. */
    public String toSQL() {
        return quote(tableName) + "." + quote(columnName);
    }

    public static String quote(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }
}
