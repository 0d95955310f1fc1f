/*
 * Gives the v3 code a single entry point for reading and writing the persistence layer. Reads go
 * straight to DataAccess. Writes, both update queries and added rows (which go through
 * ResourcesUtil), tell CacheUtil which tables changed, so cached values read from those tables are
 * dropped.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;

public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;

    public static DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    /**
     * A read changes nothing, so the cache is left alone.
     */
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** Every column of the rows of the table that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Returns the number of rows changed. */
    public int update(UpdateQuery query) throws DataAccessException {
        int count = DataAccess.update(query);
        // The cache is cleared only after the update succeeds, so a failed update leaves it as it
        // was. Every row of the table counts as changed, even when count is 0.
        CacheUtil.tablesWritten(List.of(query.getTableName()));
        return count;
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        // ResourcesUtil writes the rows and clears the cache of their tables itself.
        return ResourcesUtil.getInstance().add(dataObject);
    }
}
