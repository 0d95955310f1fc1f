// Stand-in for the server's persistence framework: reads and writes the tables of the H2 database in
// the server home (db/servicedesk) over JDBC, with values as parameters. The schema, the classpath
// resource schema.sql, is run when the database is opened.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    private static Connection connection;

    private static PreparedStatement prepare(String sql, List<Object> params, boolean returnKeys) throws SQLException {
        if (connection == null) {
            String file = new File(AppResources.SERVER_HOME, "db" + File.separator + "servicedesk").getAbsolutePath();
            connection = DriverManager.getConnection("jdbc:h2:" + file + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        }
        PreparedStatement statement = connection.prepareStatement(sql, returnKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    /** One row for each table of the selected columns, or of the base table where none is selected, per result. */
    public static synchronized DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<Column> columns = query.getSelectColumns();
        try (PreparedStatement statement = prepare(query.toSQL(params), params, false); ResultSet rs = statement.executeQuery()) {
            WritableDataObject dataObject = new WritableDataObject();
            while (rs.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Column column = columns.isEmpty() ? Column.getColumn(query.getBaseTable().getTableName(), rs.getMetaData().getColumnLabel(i)) : columns.get(i - 1);
                    rows.computeIfAbsent(column.getTableName(), Row::new).set(column.getColumnName(), rs.getObject(i));
                }
                dataObject.rows.addAll(rows.values());
            }
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /** Returns the number of rows changed. */
    public static synchronized int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try (PreparedStatement statement = prepare(query.toSQL(params), params, false)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Inserts the rows that addRow marked, setting their generated keys in them, and writes the rows
     * that updateRow marked back by their primary key.
     */
    public static synchronized DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject writable = (WritableDataObject) dataObject;
        try {
            for (Row row : writable.added) {
                List<String> names = new ArrayList<>();
                row.values.keySet().forEach(name -> names.add(Column.quote(name)));
                String sql = "INSERT INTO " + Column.quote(row.getTableName()) + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
                try (PreparedStatement statement = prepare(sql, new ArrayList<>(row.values.values()), true)) {
                    statement.executeUpdate();
                    ResultSet keys = statement.getGeneratedKeys();
                    if (keys.next()) {
                        row.set(keys.getMetaData().getColumnLabel(1), keys.getObject(1));
                    }
                }
            }
            writable.added.clear();
            for (Row row : writable.updated) {
                String key;
                try (ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase())) {
                    keys.next();
                    key = keys.getString("COLUMN_NAME");
                }
                UpdateQuery query = new UpdateQueryImpl(row.getTableName());
                row.values.forEach((name, value) -> {
                    if (!name.equals(key)) {
                        query.setUpdateColumn(name, value);
                    }
                });
                query.setCriteria(new Criteria(Column.getColumn(row.getTableName(), key), row.get(key), QueryConstants.EQUAL));
                update(query);
            }
            writable.updated.clear();
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }
}
