package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

public class ResourcesUtil {

    private static ResourcesUtil resourcesUtil = null;

    public static ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    /** Inserts the added rows and gives them back with their generated ids. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes the rows marked by addRow and updateRow, and drops the cache entries of their tables. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        DataAccess.update(dataObject);
        CacheUtil.tablesWritten(dataObject.getTableNames());
        return dataObject;
    }
}
