/*
 * Sets up a small auto-upgrade case on the server home and walks the SDAutoUpgradeUtil jobs
 * through it in the order the server would call them, printing each result and the UpgradeHistory
 * table at key moments. add writes rows through DataAccessUtil, so each write also drops the cache
 * entries of its table. The run has three stages: the scheduled checks at build 14305, a simulated
 * install that edits UpgradeHistory, the settings file and the marker files directly, and the
 * start-up jobs at build 14307. Stages must run in this order because each stage reads what the
 * one before left.
 */
package com.calvodex.au.example;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.tools.util.ProxyProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Does the calling server's part on the server home given by -Dserver.dir: adds a few rows, then calls
 * the library's jobs at the moments the server would and prints what each returns or writes.
 */
public class AutoUpgradeExample {

    /**
     * One shared instance serves every call below and the printHistory helper.
     */
    private static final SDAutoUpgradeUtil AU = SDAutoUpgradeUtil.getInstance();

    public static void main(String[] args) throws Exception {
        Path home = Path.of(AppResources.SERVER_HOME);
        add("AUPatchDetails", "PATCH_ID", 501L, "BASE_VERSION", 14300L, "PATCH_VERSION", 14307L, "PATCH_NUMBER", "7",
                "PATCH_DOWNLOAD_URL", "https://updates.localhost/patches/Patch_14307.ppm", "PATCH_TYPE", "ppm",
                "AVAILABILITY", "au.version", "MODE", "auto", "UPDATE_TIME", "00:20:00");
        add("AUSettings", "PARAMETER", "isAUEnabled", "PARAMVALUE", "true");
        add("AUSettings", "PARAMETER", "isHotswapEnabled", "PARAMVALUE", "false");
        // The notify record has no columns of its own; its generated ID ties the two address rows
        // to it.
        long notifyId = add("AUNotifyUsers").getLong("ID");
        add("AUNotifyToUsers", "NOTIFY_ID", notifyId, "EMAIL_ID", "admin@localhost");
        // An empty address is added on purpose: getMailIdsForAU and the mails leave empty
        // addresses out.
        add("AUNotifyToUsers", "NOTIFY_ID", notifyId, "EMAIL_ID", "");

        System.out.println("== On its schedule, build " + SDDataManager.getInstance().getBuildNumber());
        System.out.println("isAUEnabled: " + AU.isAUEnabled() + ", settings: " + AU.getAuSettingsHashmap());
        System.out.println("getLatestPatchVersion: " + AU.getLatestPatchVersion() + ", details: " + AU.getValidAUPatchDetailsHashmap());
        System.out.println("getAUPatchDetailsDo(14307): " + AU.getAUPatchDetailsDo(14307).getRow("AUPatchDetails").getString("PATCH_DOWNLOAD_URL"));
        System.out.println("getTimeTakenForUpgrade(14307): " + AU.getTimeTakenForUpgrade(14307L));
        AU.updatePatchDetectedStatusInUpgradeHistory();
        printHistory("updatePatchDetectedStatusInUpgradeHistory");
        System.out.println("getMailIdsForAU: " + AU.getMailIdsForAU() + " (mail goes out on Windows hosts without HA only)");
        // Each call moves the current upgrade to the named status and returns its UPGRADEID, or 0
        // where no upgrade can take that status.
        for (String status : new String[]{"au.download", "au.restartMsg"}) {
            System.out.println("updateStatusActionInUpgradeHistory(" + status + "): upgrade " + AU.updateStatusActionInUpgradeHistory(status));
        }
        printHistory("after the status changes");
        System.out.println("getUpgradeToVersion: " + AU.getUpgradeToVersion());
        // The criteria picks upgrades by target version; where several match, the one with the
        // highest version wins.
        System.out.println("getUpgradeIdFromDo(TO = 14307): " + AU.getUpgradeIdFromDo(new Criteria(Column.getColumn("UpgradeHistory", "TO"), 14307L, QueryConstants.EQUAL)));
        System.out.println("getStatusIdOrName(5): " + AU.getStatusIdOrName(5L) + ", getStatusIdOrName(au.restartMsg): " + AU.getStatusIdOrName("au.restartMsg"));

        System.out.println("== On the auto-update page");
        System.out.println("showAUBanner: " + AU.showAUBanner() + " (shown on Windows hosts without HA only)");
        ProxyProperties proxy = AU.getProxyProp();
        System.out.println("getProxyProp: " + proxy.getProxyAddress() + ":" + proxy.getProxyPort());
        // A fixed time makes the printed millis the same on every run.
        LocalDateTime now = LocalDateTime.of(2026, 12, 16, 9, 30);
        long millis = AU.localDateTimetoLong(now);
        System.out.println("localDateTimetoLong(" + now + "): " + millis + ", back: " + AU.longtoLocalDateTime(millis));

        System.out.println("== The installer runs the upgrade to 14307, and the server restarts");
        // With no criteria, the update marks every UpgradeHistory row as an Auto upgrade started
        // by user 1. Auto matters later: updateTimeInUpgradeHistoryTable sends its mail only for
        // Auto upgrades.
        UpdateQueryImpl scheduled = new UpdateQueryImpl("UpgradeHistory");
        scheduled.setUpdateColumn("UPGRADE_TYPE", "Auto");
        scheduled.setUpdateColumn("INITIATED_BY", 1L);
        DataAccessUtil.getInstance().update(scheduled);
        // PATCH_VALIDATION_STARTED has to come first, because the total time is measured from that
        // status; where the first status is another one, TOTAL_TIME stays empty.
        for (String status : new String[]{"PATCH_VALIDATION_STARTED", "FILE_UPDATE_COMPLETED", "au.installationCompleted"}) {
            AU.updateStatusActionInUpgradeHistory(status);
        }
        // The text replace only works if the file holds exactly build.number=14305; otherwise the
        // file is left as it was and the start-up jobs still see the old build.
        Files.writeString(home.resolve("conf/server.properties"), Files.readString(home.resolve("conf/server.properties")).replace("build.number=14305", "build.number=14307"));
        // updateTimeInUpgradeHistoryTable records the restart times only while this file exists,
        // and then deletes it.
        Files.writeString(home.resolve("upgradeStatus.txt"), "");
        // While this lock file exists, startUpDBHandling only clears the lock and leaves the
        // upgrade's status alone. The exists checks below show what it removed.
        Files.createDirectories(home.resolve("lock"));
        Files.writeString(home.resolve("lock/updateAndRestart.lock"), "");

        System.out.println("== At start-up, build 14307");
        AU.startUpDBHandling();
        System.out.println("startUpDBHandling: restart lock left: " + Files.exists(home.resolve("lock/updateAndRestart.lock")));
        AU.updateTimeInUpgradeHistoryTable();
        System.out.println("updateTimeInUpgradeHistoryTable: status file left: " + Files.exists(home.resolve("upgradeStatus.txt")));
        AU.clearInitiatedBy();
        printHistory("after start-up");
        System.out.println("getUpgradeToVersion: " + AU.getUpgradeToVersion());
    }

    /**
     * Takes column and value pairs, so it needs an even count of arguments. The returned row holds
     * the generated id after the add.
     */
    private static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        return row;
    }

    private static void printHistory(String moment) throws Exception {
        System.out.println(moment + ", UpgradeHistory:");
        // With null criteria every row is read, so each upgrade is printed with its status name.
        DataAccessUtil.getInstance().get("UpgradeHistory", null).getRows("UpgradeHistory").forEachRemaining(r -> System.out.println(
                "  upgrade " + r.getLong("UPGRADEID") + ": " + r.getLong("FROM") + " -> " + r.getLong("TO") + " " + r.getString("PATCH_NAME")
                        + ", status " + AU.getStatusIdOrName(r.getLong("STATUSID")) + ", type " + r.getString("UPGRADE_TYPE")
                        + ", initiated by " + r.getLong("INITIATED_BY") + ", total time " + r.getString("TOTAL_TIME")));
    }
}
