/*
 * Reports whether the install is rebranded, reading the settings file again on each call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

public class RebrandUtil {

    private static RebrandUtil rebrandUtil = null;

    public static RebrandUtil getInstance() {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    /** True where the settings file says rebrand=true. */
    public boolean isRebrand() {
        // parseBoolean gives false when the key is missing or holds anything other than true in
        // any case.
        return Boolean.parseBoolean(SDDataManager.getInstance().getSettings().getProperty("rebrand"));
    }
}
