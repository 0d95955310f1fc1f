// Stand-in for the server's persistence framework: the rows that a query read, or that are to be written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {

    final List<Row> rows = new ArrayList<>();
    final List<Row> added = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName) && (criteria == null || criteria.matches(row))) {
                return row;
            }
        }
        return null;
    }

    public Row getLastRow(String tableName) {
        Row last = null;
        for (Row row : rows) {
            last = row.getTableName().equals(tableName) ? row : last;
        }
        return last;
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equals(tableName)).iterator();
    }

    public void addRow(Row row) {
        rows.add(row);
        added.add(row);
    }

    public void updateRow(Row row) {
        if (!updated.contains(row)) {
            updated.add(row);
        }
    }

    public List<String> getTableNames() {
        return rows.stream().map(Row::getTableName).distinct().toList();
    }
}
