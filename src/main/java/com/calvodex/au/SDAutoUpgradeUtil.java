/*
 * Tracks auto-update patches and their installation progress. Candidate patches are read from
 * AUPatchDetails, each upgrade attempt is recorded as an UpgradeHistory row, and every status
 * change is appended as a PatchInstallationStatusHistory step. Notices are mailed through the v3
 * API. Several readers store their result in CacheUtil under a fixed key tied to a table name, so
 * later calls skip the query. Every status is stored as a numeric STATUSID and translated to and
 * from its name through getStatusIdOrName. A typical flow:
 * updatePatchDetectedStatusInUpgradeHistory opens or replaces a history entry for the newest
 * patch, updateStatusActionInUpgradeHistory moves it through states, and after a restart
 * startUpDBHandling and updateTimeInUpgradeHistoryTable settle the entry.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance data; all state lives in the database tables and the CacheUtil entries the
 * methods read and fill.
 */
public class SDAutoUpgradeUtil {

    /**
     * Filled lazily by getInstance. Because the object carries no fields of its own, any instance
     * behaves the same as this one.
     */
    private static SDAutoUpgradeUtil sdAutoUpgradeUtil = null;
    /**
     * Every caught failure in this class is logged here at SEVERE. Depending on the method, the
     * failure is then rethrown or a fallback value such as 0, null or false is returned.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static SDAutoUpgradeUtil getInstance() {
        if (sdAutoUpgradeUtil == null) {
            sdAutoUpgradeUtil = new SDAutoUpgradeUtil();
        }
        return sdAutoUpgradeUtil;
    }



    /**
     * Returns the AUPatchDetails rows for exactly one patch version, skipping rows whose
     * AVAILABILITY marks them removed or superseded. The result may be empty. Query failures are
     * logged and rethrown. addUpgradeHistory takes the first row of this result as the patch to
     * record, which is why PATCH_NUMBER and PATCH_TYPE are selected.
     */
    public DataObject getAUPatchDetailsDo(long latestPatchVersion) throws Exception {
        // These are the three statuses that disqualify an entry. Here AVAILABILITY is compared
        // with the names themselves, while UpgradeHistory filters elsewhere compare STATUSID with
        // the numeric ids from getStatusIdOrName.
        ArrayList<String> rejected = new ArrayList<>();
        rejected.add("au.patchRemovedFromServer");
        rejected.add("au.patchRemovedFromLocal");
        rejected.add("au.latestVersion");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_DOWNLOAD_URL"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_TYPE"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "UPDATE_TIME"));
        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_NUMBER"));
        Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), latestPatchVersion, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
        sq.setCriteria(cr);
        try {
            return DataAccessUtil.getInstance().get(sq);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /*
    @Function to return the latest valid AU Patch Details within the current service pack that is installed.
     */
    public HashMap<String, Object> getValidAUPatchDetailsHashmap() throws Exception {
        // The build number must parse as an int. If it doesn't, NumberFormatException escapes
        // before the cache is even consulted.
        int curBuildNum = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
        // Integer division drops the last digit to give the service pack base. For example, build
        // 14305 gives 14300.
        int baseServicePackNum = (curBuildNum/10)*10;
        // A cached map, even an empty one, is returned as is. Only a miss, signalled by null, runs
        // the query.
        HashMap<String, Object> auValidPatchDetailsHashmap = (HashMap<String,Object>) CacheUtil.getFromCache("AUVALIDPATCHDETAILS");
        // This table name is stored with the cache entry so that CacheUtil associates the entry
        // with AUPatchDetails.
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        if (auValidPatchDetailsHashmap == null) {
            ArrayList<String> rejected = new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            // An empty map is a valid result meaning no qualifying patch; getLatestPatchVersion
            // turns it into version 0.
            auValidPatchDetailsHashmap = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "BASE_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_DOWNLOAD_URL"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "CHECKSUM"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_TYPE"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "AVAILABILITY"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "MODE"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "LAST_UPDATED_TIME"));
            // The version must be strictly newer than the running build and strictly below the
            // next service pack base. For build 14305 that accepts 14306 to 14309 and rejects
            // 14310 and 14305 itself.
            Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), curBuildNum, QueryConstants.GREATER_THAN);
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), baseServicePackNum+10, QueryConstants.LESS_THAN));
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(cr);
            // Descending order puts the highest qualifying version first, so getFirstRow below
            // picks the newest patch.
            sq.addSortColumn(new SortColumn("AUPatchDetails", "PATCH_VERSION", false));
            try {
                DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow("AUPatchDetails");
                    auValidPatchDetailsHashmap.put("PATCH_ID",r.getLong("PATCH_ID"));
                    auValidPatchDetailsHashmap.put("BASE_VERSION",r.getLong("BASE_VERSION"));
                    auValidPatchDetailsHashmap.put("PATCH_VERSION",r.getLong("PATCH_VERSION"));
                    auValidPatchDetailsHashmap.put("PATCH_DOWNLOAD_URL",r.getString("PATCH_DOWNLOAD_URL"));
                    auValidPatchDetailsHashmap.put("CHECKSUM",r.getString("CHECKSUM"));
                    auValidPatchDetailsHashmap.put("PATCH_TYPE",r.getString("PATCH_TYPE"));
                    auValidPatchDetailsHashmap.put("AVAILABILITY",r.getString("AVAILABILITY"));
                    auValidPatchDetailsHashmap.put("MODE",r.getString("MODE"));
                    auValidPatchDetailsHashmap.put("ASSOCIATED_TIME",r.getLong("ASSOCIATED_TIME"));
                    auValidPatchDetailsHashmap.put("LAST_UPDATED_TIME",r.getLong("LAST_UPDATED_TIME"));
                }
                // The map is cached even when nothing qualified, so repeated calls don't requery
                // until the entry leaves the cache.
                CacheUtil.addToCache("AUVALIDPATCHDETAILS", auValidPatchDetailsHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Unlike the settings readers, a query failure here is rethrown and nothing is
                // cached, so the next call tries again.
                throw e;
            }
        }
        return auValidPatchDetailsHashmap;
    }

    /*
    @Function return AUSettings details as a Hashmap.
     */
    public HashMap<String, Object> getAuSettingsHashmap() {
        HashMap<String, Object> auSettingsHashmap = (HashMap<String, Object>) CacheUtil.getFromCache("AUSETTINGS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUSettings");
        if (auSettingsHashmap == null) {
            auSettingsHashmap = new HashMap<>();
            boolean isAUEnabled = false;
            boolean isHotswapEnabled = false;
            // On a rebranded product the table isn't read at all and both flags stay false.
            if(!RebrandUtil.getInstance().isRebrand()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("AUSettings"));
                query.addSelectColumn(Column.getColumn("AUSettings", "SETTINGS_ID"));
                query.addSelectColumn(Column.getColumn("AUSettings", "PARAMETER"));
                query.addSelectColumn(Column.getColumn("AUSettings", "PARAMVALUE"));
                try {
                    // All settings rows are loaded in one query, and the two parameters are then
                    // picked out in memory with criteria applied to the DataObject.
                    DataObject AuDob = DataAccessUtil.getInstance().get(query);
                    Criteria c1 = new Criteria(Column.getColumn("AUSettings", "PARAMETER"), "isAUEnabled", QueryConstants.EQUAL);
                    Criteria c2 = new Criteria(Column.getColumn("AUSettings", "PARAMETER"), "isHotswapEnabled", QueryConstants.EQUAL);
                    // If a parameter row is missing, getRow yields null and the following
                    // getBoolean throws. The catch logs it and the flag keeps its default. Because
                    // isAUEnabled is read first, a missing isHotswapEnabled row still leaves the
                    // real isAUEnabled value in place.
                    isAUEnabled = AuDob.getRow("AUSettings", c1).getBoolean("PARAMVALUE");
                    isHotswapEnabled = AuDob.getRow("AUSettings", c2).getBoolean("PARAMVALUE");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
                // A map built here always holds both keys, which is why isAUEnabled can cast the
                // value without checking for it.
                auSettingsHashmap.put("isAUEnabled", isAUEnabled);
                auSettingsHashmap.put("isHotswapEnabled", isHotswapEnabled);
            try {
                // A caching failure is only logged, and the freshly computed map is still returned
                // to the caller.
                CacheUtil.addToCache("AUSETTINGS", auSettingsHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return auSettingsHashmap;
    }

    /*
    @Function return AUNotifyUsers details as a Hashmap.
     */
    public HashMap<String, Object> getAUNotifyUsersHashMap() {
        HashMap<String, Object> auNotifyUsersHashmap = (HashMap<String, Object>) CacheUtil.getFromCache("AUNOTIFYUSERS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUNotifyUsers");
        if (auNotifyUsersHashmap == null) {
            auNotifyUsersHashmap = new HashMap<>();
            try {
                SelectQuery AUNotifyUsers = new SelectQueryImpl(new Table("AUNotifyUsers"));
                AUNotifyUsers.addSelectColumn(Column.getColumn("AUNotifyUsers", "ID"));
                DataObject AuUserDob = DataAccessUtil.getInstance().get(AUNotifyUsers);
                // Only the first AUNotifyUsers row is used. If the table is empty, the null row
                // makes getLong throw, the error is logged, and an empty map is returned without
                // being cached, so the query runs again on the next call.
                Row r = AuUserDob.getRow("AUNotifyUsers");
                auNotifyUsersHashmap.put("ID",r.getLong("ID"));
                CacheUtil.addToCache("AUNOTIFYUSERS", auNotifyUsersHashmap, tblName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return auNotifyUsersHashmap;
    }

    /**
     * Returns the UPGRADEID of the UpgradeHistory entry matching cr with the highest TO version.
     * It returns 0 when nothing matches or the query fails, so 0 stands for not found.
     */
    public long getUpgradeIdFromDo(Criteria cr) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
            sq.setCriteria(cr);
            // Sorting on TO descending makes getRow return the entry for the highest target
            // version rather than an arbitrary match.
            sq.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UpgradeHistory");
                if (row != null) {
                    return row.getLong("UPGRADEID");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * @param obj Can be id or name. Depends on what is given as input
     * @return If the given input is a name. The corresponding id will be returned and vice versa.
     */
    public Object getStatusIdOrName(Object obj) {
        // The bidirectional map is rebuilt on every call. Ids 1 to 20 are what STATUSID columns
        // store in both history tables, so changing a pair changes the meaning of rows already
        // saved.
        BidiMap<Long, String> statusIdVsName = new DualHashBidiMap<>();
        statusIdVsName.put(1L, "au.version");
        statusIdVsName.put(2L, "au.download");
        statusIdVsName.put(3L, "au.hotswapSuccess");
        statusIdVsName.put(4L, "au.hotswapReschedule");
        statusIdVsName.put(5L, "au.restartMsg");
        statusIdVsName.put(6L, "au.restart");
        statusIdVsName.put(7L, "au.installationCompleted");
        statusIdVsName.put(8L, "au.reminder");
        statusIdVsName.put(9L, "au.patchRemovedFromServer");
        statusIdVsName.put(10L, "au.patchRemovedFromLocal");
        statusIdVsName.put(11L, "au.latestVersion");
        statusIdVsName.put(12L, "PATCH_VALIDATION_STARTED");
        statusIdVsName.put(13L, "PATCH_INTEGRITY_STARTED");
        statusIdVsName.put(14L, "PATCH_INTEGRITY_COMPLETED");
        statusIdVsName.put(15L, "PATCH_VALIDATION_COMPLETED");
        statusIdVsName.put(16L, "PATCH_INSTALLATION_STARTED");
        statusIdVsName.put(17L, "FILE_BACKUP_STARTED");
        statusIdVsName.put(18L, "FILE_BACKUP_COMPLETED");
        statusIdVsName.put(19L, "FILE_UPDATE_STARTED");
        statusIdVsName.put(20L, "FILE_UPDATE_COMPLETED");
        // A Long argument matches a key and yields its name. Anything else misses here and is
        // looked up among the names: "au.restartMsg" returns 5L, and 5L returns "au.restartMsg".
        // Keys are Long, so an id passed as int or Integer finds nothing. An unknown value returns
        // null from both lookups.
        if (statusIdVsName.get(obj) != null) {
            return statusIdVsName.get(obj);
        }
        return statusIdVsName.inverseBidiMap().get(obj);

    }


    /**
     * Inserts a new UpgradeHistory entry in the initial au.version state for the given patch and
     * logs the matching first status step. Returns the generated UPGRADEID, or 0 if the insert
     * fails, in which case no status step is written.
     */
    public long addUpgradeHistoryRow(Row patchRow) {
        DataObject upgradeDO = new WritableDataObject();
        Row r = new Row("UpgradeHistory");
        // SCHEDULED_TIME is set only here, at creation. Later status changes touch UPDATED_ON
        // instead.
        r.set("SCHEDULED_TIME", System.currentTimeMillis());
        setUpgradeHistoryRowDetails(r, patchRow, "au.version");
        // FROM records the build that was running when the patch was detected. TO is filled from
        // the patch row.
        r.set("FROM", SDDataManager.getInstance().getBuildNumber());
        try {
            upgradeDO.addRow(r);
            // The add returns the persisted object, whose row now carries the generated UPGRADEID.
            // The status step below needs that id.
            upgradeDO = ResourcesUtil.getInstance().add(upgradeDO);
            long upgradeId = upgradeDO.getRow("UpgradeHistory").getLong("UPGRADEID");
            long patchVersion = upgradeDO.getRow("UpgradeHistory").getLong("TO");
            // The status step is written only after the history row exists, because it references
            // the new UPGRADEID and the stored TO version.
            addPatchInstallationStatusRow(patchVersion, upgradeId, "au.version");
            return upgradeId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * With a null patchRow only the status and timestamp change. That is how updateUpgradeHistory
     * marks an entry as superseded without touching its patch fields.
     */
    public void setUpgradeHistoryRowDetails(Row r, Row patchRow, String status) {
        if (patchRow != null) {
            r.set("TO", patchRow.getLong("PATCH_VERSION"));
            String url = patchRow.getString("PATCH_DOWNLOAD_URL");
            // The stored patch name is the URL's text after the last slash: dir/abc.ppm gives
            // abc.ppm. A URL with no slash is kept whole, because lastIndexOf returns -1 and
            // substring then starts at 0. startUpDBHandling later looks for this name in the
            // patches folder.
            r.set("PATCH_NAME", url.substring(url.lastIndexOf("/") + 1));
            r.set("PPM_TYPE", patchRow.getString("PATCH_TYPE"));
            r.set("PATCH_NUMBER", patchRow.getString("PATCH_NUMBER"));
        }
        // The status name is converted to its numeric id before storing. An unknown name would
        // store null.
        r.set("STATUSID", getStatusIdOrName(status));
        r.set("UPDATED_ON", System.currentTimeMillis());
    }

    /**
     * Looks at the most recently updated UpgradeHistory entry that targets a version above the
     * running build. From its status, it decides whether the patch of latestPatchVersion needs a
     * new history entry, and mails a patch-detected notice when one is created. A failure while
     * fetching the patch is rethrown; failures after that point are only logged.
     */
    public void addUpgradeHistory(long latestPatchVersion) throws Exception {
        DataObject dataObject = getAUPatchDetailsDo(latestPatchVersion);
        Row patchRow;
        try {
            patchRow = dataObject.getRow("AUPatchDetails");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
        // Sorting by UPDATED_ON descending makes the first row the entry touched most recently,
        // not the one with the highest version.
        sq.addSortColumn(new SortColumn("UpgradeHistory", "UPDATED_ON", false));
        int curBuildNum = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
        // Entries that target the running build or older are ignored. An entry for an already
        // installed build therefore never blocks a new one.
        Criteria buildCr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), curBuildNum, QueryConstants.GREATER_THAN);
        sq.setCriteria(buildCr);
        long upgradeId = 0;
        try {
            String title = null;
            String desc = null;
            dataObject = DataAccessUtil.getInstance().get(sq);
            Row upgradeRow = dataObject.getRow("UpgradeHistory");
            if (upgradeRow != null) {
                String status = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                long prevUpgradeVersion = upgradeRow.getLong("TO");
                // Only a pending restart for another version and the unlisted statuses are replaced when no hotswap succeeded
                boolean checkHotswap = false;
                // Each case sets title and desc only when it opens a new entry. Cases that leave
                // them null send no notice.
                switch (status) {
                    case "au.patchRemovedFromServer":
                    case "au.patchRemovedFromLocal":
                    case "au.latestVersion":
                        // Before a new entry is opened, the first entry still waiting for a
                        // restart or a rescheduled hotswap is marked au.latestVersion, so it no
                        // longer counts as ready.
                        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
                        cr = cr.or(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.hotswapReschedule"), QueryConstants.EQUAL));
                        sq.setCriteria(cr);
                        DataObject DO = DataAccessUtil.getInstance().get("UpgradeHistory", cr);
                        Row tempRow = DO.getRow("UpgradeHistory");
                        if (tempRow != null) {
                            updateUpgradeHistory(tempRow, null, DO, "au.latestVersion");
                        }
                        upgradeId = addUpgradeHistoryRow(patchRow);
                        title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                        desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        break;
                    case "au.restartMsg":
                        // A pending restart for the same version is left alone. For another
                        // version, it is replaced only if its hotswap never succeeded, which is
                        // checked after the switch.
                        if (latestPatchVersion != prevUpgradeVersion) {
                            checkHotswap = true;
                        }
                        break;
                    case "au.installationCompleted":
                        upgradeId = addUpgradeHistoryRow(patchRow);
                        title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                        desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        break;
                    case "au.hotswapReschedule":
                        // A rescheduled hotswap for the same version stays. For another version,
                        // it is marked superseded and a new entry is opened straight away, without
                        // the hotswap check.
                        if (latestPatchVersion != prevUpgradeVersion) {
                            updateUpgradeHistory(upgradeRow, null, dataObject, "au.latestVersion");
                            upgradeId = addUpgradeHistoryRow(patchRow);
                            title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                            desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                        }
                        break;
                    case "au.hotswapSuccess":
                        // A successful hotswap keeps its entry and id. No notice goes out because
                        // title stays null.
                        upgradeId = upgradeRow.getLong("UPGRADEID");
                        break;
                    default:
                        checkHotswap = true;
                        break;
                }
                // isHotswapSuccess searches the entry's status trail, so an entry whose hotswap
                // once succeeded is kept even if its current status has since moved on.
                if (checkHotswap && !getInstance().isHotswapSuccess(upgradeRow.getLong("UPGRADEID"))) {
                    updateUpgradeHistory(upgradeRow, null, dataObject, "au.latestVersion");
                    upgradeId = addUpgradeHistoryRow(patchRow);
                    title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                    desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
                }
            } else {
                // No entry targets a newer version at all, so the patch gets a fresh entry and a
                // notice.
                upgradeId = addUpgradeHistoryRow(patchRow);
                title = SDPAPIUtil.getI18NString("au.patchDetected", new Object[]{String.valueOf(patchRow.getLong("PATCH_VERSION"))});
                desc = SDPAPIUtil.getI18NString("au.patchDetectedMail");
            }
            // An upgradeId of 0 means the insert failed, so no notice is sent for an entry that
            // doesn't exist.
            if (title != null && desc != null && upgradeId != 0) {
                getInstance().sendNotification(title, desc, upgradeId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Applies the status, and the patch fields when patchRow is given, to an entry already held in
     * dataObject, then saves it. The trail step is appended after the save attempt whether or not
     * the save succeeded. Returns the entry's UPGRADEID.
     */
    public long updateUpgradeHistory(Row upgradeRow, Row patchRow, DataObject dataObject, String status) {
        setUpgradeHistoryRowDetails(upgradeRow, patchRow, status);
        long upgradeId = upgradeRow.getLong("UPGRADEID");
        try {
            // upgradeRow must belong to dataObject. updateRow marks it changed so that the
            // following update writes it back.
            dataObject.updateRow(upgradeRow);
            ResourcesUtil.getInstance().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        addPatchInstallationStatusRow(upgradeRow.getLong("TO"), upgradeId, status);
        return upgradeId;
    }

    /*
    @Function to add an entry to the upgrade history table when a new patch is detected.
     */
    public void updatePatchDetectedStatusInUpgradeHistory() {
        // 0 means no qualifying patch exists, in which case nothing is recorded and no notice is
        // sent.
        long latestPatchVersion = getInstance().getLatestPatchVersion();
        if (latestPatchVersion != 0) {
            try {
                addUpgradeHistory(latestPatchVersion);
            } catch (Exception e) {
                // Unlike most methods here, a failure from addUpgradeHistory reaches the caller,
                // wrapped as an unchecked exception.
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Resolves the addresses to notify by reading the au_notification entity whose id comes from
     * the cached AUNotifyUsers map. Only non-empty email_id values are kept, each wrapped as its
     * own object. Returns null when no address remains or on any failure.
     */
    public JSONArray getMailIdsForAU() throws Exception {
        HashMap<String, Object> auNotifyUsersHashmap = getAUNotifyUsersHashMap();
        try {
            // If the notify-users map is empty, this unboxes null and throws. The catch then
            // returns null, so no mail is attempted.
            long auNotifyUserId = (Long) auNotifyUsersHashmap.get("ID");
            JSONArray mailIds = new JSONArray();
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("au_notification",auNotifyUserId, null, null, false,false, false, null);
            JSONArray notifyToUsersJson = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("au_notification").getJSONArray("notify_to_users");
            int len = notifyToUsersJson.length();
            for (int i = 0; i < len; i++) {
                JSONObject userObj = notifyToUsersJson.getJSONObject(i);
                // optString yields an empty string when the field is missing, and the check below
                // drops it.
                String email_id = userObj.optString("email_id");
                if(!email_id.equals(""))
                {
                    JSONObject tempObj = new JSONObject();
                    tempObj.put("email_id", email_id);
                    mailIds.put(tempObj);
                }
            }
            if(mailIds.length() != 0) {
                return mailIds;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
        LOGGER.log(Level.INFO, "No mailIds present to send Notification");
        return null;
    }

    /*
    @Function to send notification through mail.
     */
    public void sendNotification(String title, String description, long upgradeId) {
        try {
            // Mail is sent only on Windows and outside high-availability mode. On any other setup
            // the method returns before recipients are even resolved.
            if(System.getProperty("os.name").indexOf("Windows") == -1  || HAUtil.isHAEnabled()) {
                return;
            }
            JSONArray userArray = getMailIdsForAU();
            if (userArray != null && userArray.length() != 0) {
                JSONObject notifyInputData = new JSONObject();
                // The recipient array built by getMailIdsForAU is used as is for the to field.
                notifyInputData.put("to", userArray);
                notifyInputData.put("description", description);
                notifyInputData.put("subject", title);
                notifyInputData.put("content_type", "text/plain");
                notifyInputData.put("type", "reply");
                notifyInputData.put("mode", "E-Mail");
                try {
                    // The notice is posted under the upgrade entry's path, so it is attached to
                    // the entry identified by upgradeId.
                    SDPAPIUtil.invokeAddAPI("notification", "patch_details/" + upgradeId + "/notifications", notifyInputData, null
                            , true, true, false, false, null, false, false);
                } catch (Exception e) {
                    // The wrapped exception is caught by the outer handler below. Callers never
                    // see it, and the success line is not logged.
                    throw new RuntimeException(e);
                }
                LOGGER.log(Level.FINE, "Auto Update: Mail sent successfully for the status: " + description);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns the newest qualifying patch version from the cached map, or 0 when none exists or
     * the lookup fails.
     */
    public long getLatestPatchVersion() {
        long patchVersion = 0;
        try {
            HashMap<String, Object> hashMap = getValidAUPatchDetailsHashmap();
            if (!hashMap.isEmpty()) {
                // The value was stored from getLong, so it unboxes directly to long.
                patchVersion = (long) hashMap.get("PATCH_VERSION");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return patchVersion;
    }

    /**
     * Returns the highest target version among entries waiting for a restart, or -1 when there are
     * none. The result is cached against UpgradeHistory, and that includes -1. A query failure is
     * rethrown without caching.
     */
    public Long getUpgradeToVersion() throws Exception {
        Long upgradeToVersion = (Long) CacheUtil.getFromCache("UPGRADETOVERSION");
        ArrayList tblName = new ArrayList();
        tblName.add("UpgradeHistory");
        long version = -1;
        if(upgradeToVersion == null) {
            // To fetch the latest version in the upgrade history that is waiting for a restart
            SelectQuery auStatus = new SelectQueryImpl(new Table("UpgradeHistory"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
            auStatus.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
            Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL);
            auStatus.setCriteria(cr);
            // TO descending makes getRow pick the highest waiting version when several entries are
            // pending.
            auStatus.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
            try {
                DataObject patchStatusDO = DataAccessUtil.getInstance().get(auStatus);
                if (!patchStatusDO.isEmpty()) {
                    Row row = patchStatusDO.getRow("UpgradeHistory");
                    version = row.getLong("TO");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw e;
            }
            upgradeToVersion = Long.valueOf(version);
            CacheUtil.addToCache("UPGRADETOVERSION", upgradeToVersion, tblName);
        }
        return upgradeToVersion;
    }

    public String getTimeTakenForUpgrade(Long latestPatchVersion) {
        HashMap<String,Object> upgradeDetails = (HashMap<String,Object>) CacheUtil.getFromCache("UPGRADEDETAILS");
        ArrayList tblName = new ArrayList();
        tblName.add("AUPatchDetails");
        // Cached details are reused only for the same patch version. Only non-empty maps are ever
        // cached, so a cached map always has PATCH_VERSION to compare. A null argument never
        // matches and forces a requery.
        if(upgradeDetails == null || !(upgradeDetails.get("PATCH_VERSION").equals(latestPatchVersion))) {
            ArrayList<String> rejected = new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            upgradeDetails = new HashMap<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "UPDATE_TIME"));
            // The same availability filter as getAUPatchDetailsDo applies, so a removed or
            // superseded patch has no time to report.
            Criteria cr = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), latestPatchVersion, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), QueryConstants.NOT_IN));
            sq.setCriteria(cr);
            try {
                DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getRow("AUPatchDetails");
                    upgradeDetails.put("PATCH_VERSION",r.getLong("PATCH_VERSION"));
                    // UPDATE_TIME is read and returned as a string, exactly as stored.
                    upgradeDetails.put("UPDATE_TIME",r.getString("UPDATE_TIME"));
                    CacheUtil.addToCache("UPGRADEDETAILS", upgradeDetails, tblName);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // If the query found no row or failed, the fresh empty map yields null and nothing is
        // cached.
        return (String) upgradeDetails.get("UPDATE_TIME");
    }

    /*
    @Function to return the param value corresponding to the parameter isAUEnabled from the AUSettings table.
     */
    public boolean isAUEnabled() {
        // Falls back to false when the settings can't be read or the map is empty.
        boolean isAUEnabled = false;
        try {
            HashMap<String, Object> auSettingsHashmap = getAuSettingsHashmap();
            if (!auSettingsHashmap.isEmpty()) {
                isAUEnabled = (boolean) auSettingsHashmap.get("isAUEnabled");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return isAUEnabled;
    }

    /**
     * If the status file "upgradeStatus.txt" exists in the server home, deletes it, finds the UpgradeHistory entry
     * of the current build and adds the total time taken for the installation to that entry.
     */
    public void updateTimeInUpgradeHistoryTable() {
        String statusFilePathAU = AppResources.SERVER_HOME + File.separator + "upgradeStatus.txt";
        String finalPatchStatus = null;
        String version = null;
        long upgradeId = 0;
        String upgradeType = null;
        if (new File(statusFilePathAU).exists()) {
            // Get reference to file and then delete it.
            new File(statusFilePathAU).delete();
            // The status file was deleted before this update, so a failure below is only logged
            // and is not retried on a later call.
            try {
                // Superseded and removed entries are excluded, so only the live entry for the
                // installed build is matched.
                ArrayList rejected = new ArrayList();
                rejected.add(getStatusIdOrName("au.patchRemovedFromServer"));
                rejected.add(getStatusIdOrName("au.patchRemovedFromLocal"));
                rejected.add(getStatusIdOrName("au.latestVersion"));
                // The running build is the version the finished upgrade targeted, so matching TO
                // against it finds that entry.
                version = SDDataManager.getInstance().getBuildNumber();
                SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
                sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
                sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADE_TYPE"));
                Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), version, QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN));
                sq.setCriteria(cr);
                DataObject historyDo = DataAccessUtil.getInstance().get(sq);
                // If no live entry targets this build, nothing is updated and no notice is sent,
                // because upgradeType stays null.
                Row upgradeRow = historyDo.getRow("UpgradeHistory");
                if (upgradeRow != null) {
                    upgradeId = upgradeRow.getLong("UPGRADEID");
                    upgradeType = upgradeRow.getString("UPGRADE_TYPE");
                    sq = new SelectQueryImpl(Table.getTable("PatchInstallationStatusHistory"));
                    sq.addSelectColumn(Column.getColumn("PatchInstallationStatusHistory", "ID"));
                    sq.addSelectColumn(Column.getColumn("PatchInstallationStatusHistory", "STATUSID"));
                    sq.addSelectColumn(Column.getColumn("PatchInstallationStatusHistory", "UPDATEDON"));
                    cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory", "UPGRADEID"), upgradeId, QueryConstants.EQUAL);
                    sq.setCriteria(cr);
                    DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                    // The last row returned is taken as the final status of the install, and it
                    // decides the completion notice below.
                    Row r = dataObject.getLastRow("PatchInstallationStatusHistory");
                    finalPatchStatus = (String) getStatusIdOrName(r.getLong("STATUSID"));
                    // Timing runs from the validation-started step to the installation-completed
                    // step. If either step is missing, the three time columns are left unset.
                    Row validationStartedRow = dataObject.getRow("PatchInstallationStatusHistory", new Criteria(Column.getColumn("PatchInstallationStatusHistory", "STATUSID"), getStatusIdOrName("PATCH_VALIDATION_STARTED"), QueryConstants.EQUAL));
                    Row installationCompletedRow = dataObject.getRow("PatchInstallationStatusHistory", new Criteria(Column.getColumn("PatchInstallationStatusHistory", "STATUSID"), getStatusIdOrName("au.installationCompleted"), QueryConstants.EQUAL));
                    if (validationStartedRow != null && installationCompletedRow != null) {
                        long startTime = validationStartedRow.getLong("UPDATEDON");
                        long endTime = installationCompletedRow.getLong("UPDATEDON");
                        long millis = endTime - startTime;
                        // For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 %
                        // 60 = 5 seconds, formatted as 01:02:05. The hours field simply grows past
                        // two digits for runs of 100 hours or more.
                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) %
                                TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                        upgradeRow.set("UPGRADE_START_TIME", startTime);
                        upgradeRow.set("UPGRADE_END_TIME", endTime);
                        upgradeRow.set("TOTAL_TIME", hms);
                    }
                    // The restart end is stamped even when the timing steps are missing.
                    upgradeRow.set("RESTART_END_TIME", System.currentTimeMillis());
                    historyDo.updateRow(upgradeRow);
                    ResourcesUtil.getInstance().update(historyDo);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            // A completion mail goes only to automatic upgrades whose last step was
            // au.installationCompleted. Manual upgrades and unfinished ones send nothing.
            if (upgradeType != null && upgradeType.equals("Auto")) {
                if(finalPatchStatus != null && finalPatchStatus.equals("au.installationCompleted")) {
                    String desc = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(version), SDPAPIUtil.getI18NString("sdp.admin.statusDef.complete")});
                    getInstance().sendNotification(SDPAPIUtil.getI18NString("au.installationCompleted"), desc, upgradeId);
                }
            }
        }
    }

    /**
     * Returns true when the entry's status trail holds any au.hotswapSuccess step, regardless of
     * any steps after it. Query failures propagate to the caller.
     */
    private Boolean isHotswapSuccess(Long upgradeId) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory", "UPGRADEID"), upgradeId, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("PatchInstallationStatusHistory", "STATUSID"), getStatusIdOrName("au.hotswapSuccess"), QueryConstants.EQUAL));
        DataObject DO = DataAccessUtil.getInstance().get("PatchInstallationStatusHistory", cr);
        return DO.getRow("PatchInstallationStatusHistory") != null;
    }


    /**
     * Loads the entries whose hotswap succeeded or that are waiting for a restart, highest target
     * version first, so getRow on the result gives the newest ready entry.
     */
    public DataObject getUpgradeHistoryDOWithReadyState() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "PATCH_NAME"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
        sq.addSortColumn(new SortColumn("UpgradeHistory", "TO", false));
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.hotswapSuccess"), QueryConstants.EQUAL);
        cr = cr.or(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.restartMsg"), QueryConstants.EQUAL));
        sq.setCriteria(cr);
        return DataAccessUtil.getInstance().get(sq);
    }

    /*
    @Function to update the status of the ready upgrade entry at startup when its hotswap or its patch file is lost.
     */
    public void startUpDBHandling() {
        String updateAndRestartFilePath = AppResources.SERVER_HOME + File.separator + "lock";
        String updateAndRestartFile = updateAndRestartFilePath + File.separator + "updateAndRestart.lock";
        File patchesFile = new File(AppResources.SERVER_HOME + File.separator + "patches" + File.separator + "patches.props");

        // The lock file marks a restart made through update-and-restart. When it exists, the ready
        // entry is left as is and the lock is only removed below.
        if (!new File(updateAndRestartFile).exists()) {
            try {
                DataObject dataObject = getUpgradeHistoryDOWithReadyState();
                Row upgradeRow = dataObject.getRow("UpgradeHistory");
                if (upgradeRow != null) {
                    String ppmName = upgradeRow.getString("PATCH_NAME");
                    // The patch file is looked up under server.dir by the name stored from the
                    // download URL's last path segment.
                    File ppmFile = new File(System.getProperty("server.dir") + File.separator + "patches" + File.separator + ppmName);
                    String status = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                    long upgradeId = upgradeRow.getLong("UPGRADEID");
                    long version = upgradeRow.getLong("TO");
                    // The patch file is still present. A ready hotswap entry then has
                    // patches.props deleted and goes back to au.hotswapReschedule with a notice.
                    if (ppmFile.exists()) {
                        // && binds tighter than ||, so this matches an au.hotswapSuccess entry, or
                        // an au.restartMsg entry whose trail records a hotswap success.
                        if(status.equals("au.hotswapSuccess") || status.equals("au.restartMsg") && isHotswapSuccess(upgradeId)){
                            patchesFile.delete();
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.hotswapReschedule"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.hotswapReschedule");
                            getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswaplost"), SDPAPIUtil.getI18NString("au.hotswaplostMail", new Object[]{String.valueOf(version)}), upgradeId);
                            // The status change is written to the database only here, after the
                            // notice is sent.
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                    } else {
                        // Same rescheduling as above, except that patches.props is left alone
                        // because the patch file is already gone.
                        if(status.equals("au.hotswapSuccess") || status.equals("au.restartMsg") && isHotswapSuccess(upgradeId)){
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.hotswapReschedule"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.hotswapReschedule");
                            getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswaplost"), SDPAPIUtil.getI18NString("au.hotswaplostMail", new Object[]{String.valueOf(version)}), upgradeId);
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                        // status still holds the value read at the start. A restartMsg entry that
                        // was rescheduled just above is therefore overwritten here with
                        // au.patchRemovedFromLocal, and both steps end up in its trail.
                        if (status.equals("au.restartMsg")) {
                            upgradeRow.set("STATUSID", getStatusIdOrName("au.patchRemovedFromLocal"));
                            dataObject.updateRow(upgradeRow);
                            addPatchInstallationStatusRow(version, upgradeRow.getLong("UPGRADEID"), "au.patchRemovedFromLocal");
                            String title = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(version), SDPAPIUtil.getI18NString("sdp.purchase.status.rejected")});
                            String desc = SDPAPIUtil.getI18NString("au.patchRemovedFromLocalMail");
                            getInstance().sendNotification(title, desc, upgradeId);
                            ResourcesUtil.getInstance().update(dataObject);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // The lock is removed on every start so that the next start runs the check again. Its
        // folder is removed only if empty, since File.delete fails on a non-empty directory.
        if (new File(updateAndRestartFile).exists()) {
            new File(updateAndRestartFile).delete();
            new File(updateAndRestartFilePath).delete();
        }
    }

    public void clearInitiatedBy() {
        /*
         * Clears the INITIATED_BY field of the upgrade entries whose status is not installation completed.
         */
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), getStatusIdOrName("au.installationCompleted"), QueryConstants.NOT_EQUAL);
        // Rows that already have no INITIATED_BY are excluded, so only entries that actually hold
        // a value are updated.
        cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "INITIATED_BY"), null, QueryConstants.NOT_EQUAL));
        UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("INITIATED_BY", null);
        try {
            DataAccessUtil.getInstance().update(uq);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Appends one step, stamped with the current time, to the status trail. This class never edits
     * or deletes these rows; isHotswapSuccess and updateTimeInUpgradeHistoryTable read them back.
     * Failures are only logged.
     */
    public void addPatchInstallationStatusRow(long upgradeToVersion, long upgradeId, String status) {
        DataObject dataObject = new WritableDataObject();
        Row r = new Row("PatchInstallationStatusHistory");
        r.set("PATCH_VERSION", upgradeToVersion);
        r.set("UPGRADEID", upgradeId);
        r.set("STATUSID", getStatusIdOrName(status));
        r.set("UPDATEDON", System.currentTimeMillis());
        try {
            dataObject.addRow(r);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Moves the live entry for the newest qualifying patch to the given status and appends the
     * matching trail step. Returns its UPGRADEID, or 0 when there is no patch, the transition is
     * skipped, or something fails.
     */
    public long updateStatusActionInUpgradeHistory(String status) {
        long upgradeToVersion;
        try {
            upgradeToVersion = getInstance().getLatestPatchVersion();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        long upgradeId = 0;
        if (upgradeToVersion != 0) {
            ArrayList rejected = new ArrayList();
            // The same three dead statuses as elsewhere are excluded, so only the live entry for
            // this version is changed.
            rejected.add(getStatusIdOrName("au.patchRemovedFromServer"));
            rejected.add(getStatusIdOrName("au.patchRemovedFromLocal"));
            rejected.add(getStatusIdOrName("au.latestVersion"));
            try {
                Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), upgradeToVersion, QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN));
                DataObject dataObject = DataAccessUtil.getInstance().get("UpgradeHistory", cr);
                Row upgradeRow = dataObject.getRow("UpgradeHistory");
                // If no live entry targets this version, getRow yields null and this call throws.
                // The error is logged and 0 is returned.
                String prevStatus = (String) getStatusIdOrName(upgradeRow.getLong("STATUSID"));
                // This is the one blocked transition: a rescheduled hotswap is not sent back to
                // au.download. Every other combination goes ahead.
                if (!prevStatus.equals("au.hotswapReschedule") || !status.equals("au.download")) {
                    upgradeId = updateRow(cr, upgradeRow, status);
                    // The trail step is added even when updateRow reports no change, in which case
                    // it is recorded with UPGRADEID 0.
                    addPatchInstallationStatusRow(upgradeToVersion, upgradeId, status);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return upgradeId;
        }
        return 0;
    }

    /**
     * Updates every UpgradeHistory row matching cr, not just upgradeRow. Returns upgradeRow's id
     * when at least one row changed, and 0 otherwise. Database failures propagate as
     * DataAccessException.
     */
    public long updateRow(Criteria cr, Row upgradeRow, String status) throws DataAccessException {
        long upgradeId = 0;
        UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("STATUSID", getStatusIdOrName(status));
        uq.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
        int count = DataAccessUtil.getInstance().update(uq);
        if (count != 0) {
            upgradeId = upgradeRow.getLong("UPGRADEID");
        }
        return upgradeId;
    }


    /**
     * Interprets the local date-time in the JVM's default zone. Per java.time rules, a time inside
     * a daylight-saving gap is shifted forward, and a time in an overlap takes the earlier offset.
     */
    public long localDateTimetoLong(LocalDateTime localDateTime) {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        return zonedDateTime.toInstant().toEpochMilli();
    }

    /**
     * The reverse of localDateTimetoLong under the same default zone, so a round trip keeps the
     * millisecond value except for gap and overlap times.
     */
    public LocalDateTime longtoLocalDateTime(long timestampInMillis) {
        Instant instant = Instant.ofEpochMilli(timestampInMillis);
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDateTime();
    }

    /**
     * Returns null when no proxy is configured, so a null result means connect directly. Only host
     * and port are copied from the fetched map.
     */
    public ProxyProperties getProxyProp() {
        HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        ProxyProperties props = null;
        if(httpProxy != null && !httpProxy.isEmpty()) {
            props = new ProxyProperties();
            props.setProxyAddress(httpProxy.get("proxyHost"));
            props.setProxyPort(httpProxy.get("proxyPort"));
        }
        return props;
    }

    /*
    @Function to decide whether the auto update banner is shown in the UI.
     */
    public boolean showAUBanner(){
        // The banner shows unless the admin audit trail holds any au_notification change that set
        // isAUEnabled to false. A single such record hides it, whatever changes were made later.
        boolean showBanner = false;
        // This uses the same Windows and high-availability gate as sendNotification, so the banner
        // never shows where mail can't be sent.
        if(System.getProperty("os.name").indexOf("Windows") == -1 || HAUtil.isHAEnabled()) {
            return false;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
        sq.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
        sq.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITY"));
        Criteria cr = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "au_notification", QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), "isAUEnabled", QueryConstants.EQUAL));
        cr = cr.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "CURRENT_VALUE"), "false", QueryConstants.EQUAL));
        // The inner join is needed because the criteria above filter on AdminAuditHistoryDiff
        // columns.
        sq.addJoin(new Join("AdminAuditHistory", "AdminAuditHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
        sq.setCriteria(cr);
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if (dataObject.isEmpty()) {
                showBanner = true;
            }
        } catch (Exception e) {
            // Unlike most readers here, a query failure is thrown as unchecked instead of falling
            // back to a default.
            throw new RuntimeException(e);
        }
        return showBanner;
    }
}
