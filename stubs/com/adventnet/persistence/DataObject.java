// Stand-in for the server's persistence framework: the rows that a query read, or that are to be written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

    boolean isEmpty();

    /** The first row of the table, or null. */
    Row getFirstRow(String tableName);

    Row getRow(String tableName);

    /** The first row of the table that matches the criteria, or null. */
    Row getRow(String tableName, Criteria criteria);

    Row getLastRow(String tableName);

    Iterator<Row> getRows(String tableName);

    /** Marks the row to be inserted when this object is written. */
    void addRow(Row row);

    /** Marks the row to be written back by its primary key when this object is written. */
    void updateRow(Row row);

    List<String> getTableNames();
}
