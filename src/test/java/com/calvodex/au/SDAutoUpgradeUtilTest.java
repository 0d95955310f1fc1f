/*
 * Runs each SDAutoUpgradeUtil job against an H2 database built from schema.sql in the server home
 * under server.dir, with a GreenMail SMTP server, and checks the rows, files and mails each job
 * leaves. Before each test, emptyServerHome removes the upgrade files, resets the settings to
 * build 14305, empties the tables and drops the cache that depends on them. The helpers add rows
 * through DataAccessUtil, so every write also clears the cache entries of its table. onWindows
 * runs a call with os.name set to a Windows name, which the mail and banner checks need.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.tools.util.ProxyProperties;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs as the server calls them, on the H2 database of a server home of the tests' own (server.dir). */
class SDAutoUpgradeUtilTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private static final Path HOME = Path.of(System.getProperty("server.dir"));
    private static final String[] TABLES = {"AUPatchDetails", "AUSettings", "AUNotifyToUsers", "AUNotifyUsers", "UpgradeHistory",
            "PatchInstallationStatusHistory", "AdminAuditHistoryDiff", "AdminAuditHistory"};
    private final SDAutoUpgradeUtil au = SDAutoUpgradeUtil.getInstance();

    @BeforeEach
    void emptyServerHome() throws Exception {
        // The lock file comes before the lock directory in this list, because a directory is
        // deleted only once it is empty.
        for (String file : new String[]{"upgradeStatus.txt", "lock/updateAndRestart.lock", "lock", "patches/patches.props", "patches/Patch_14307.ppm"}) {
            Files.deleteIfExists(HOME.resolve(file));
        }
        Files.createDirectories(HOME.resolve("patches"));
        settings("build.number=14305");
        // The RUNSCRIPT on connect creates the schema, so the tables exist before they are
        // emptied.
        String url = "jdbc:h2:" + HOME.resolve("db/servicedesk").toAbsolutePath() + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
        try (Connection connection = DriverManager.getConnection(url)) {
            for (String table : TABLES) {
                connection.createStatement().execute("DELETE FROM " + table);
            }
        }
        // The DELETEs bypass DataAccessUtil, so without this call values cached by an earlier test
        // would outlive its rows.
        CacheUtil.tablesWritten(List.of(TABLES));
    }

    @Test
    void latestPatchOfTheServicePackIsCachedUntilAUPatchDetailsIsWritten() throws Exception {
        // With the build at 14305, the checks show what counts: 14307 (au.version) and 14308
        // (au.download) count; 14309 (au.patchRemovedFromServer) does not; 14304 is below the
        // build, and 14311 belongs to service pack 14310. So the latest is 14308.
        patch(14307, "au.version");
        patch(14308, "au.download");
        patch(14309, "au.patchRemovedFromServer");
        patch(14304, "au.version");
        patch(14311, "au.version");
        assertEquals(14308, au.getLatestPatchVersion());
        assertEquals(14300L, au.getValidAUPatchDetailsHashmap().get("BASE_VERSION"));
        // Changing only the settings file writes no table, so the cached 14308 is still returned.
        // A fresh read would give 0 here, since nothing valid is above build 14308.
        settings("build.number=14308");
        assertEquals(14308, au.getLatestPatchVersion());
        // Writing AUPatchDetails drops the cached value, so the new au.version row for 14309 is
        // seen.
        patch(14309, "au.version");
        assertEquals(14309, au.getLatestPatchVersion());
        settings("build.number=14309");
        // At build 14309 nothing valid is newer than the build. The write drops the cache, so the
        // result is 0.
        patch(14305, "au.version");
        assertEquals(0, au.getLatestPatchVersion());
    }

    @Test
    void patchRowsOfAVersionLeaveOutTheRejectedOnes() throws Exception {
        // Both rows share version 14307 and URL, and only the au.latestVersion one is left out, so
        // exactly one row comes back.
        patch(14307, "au.version");
        patch(14307, "au.latestVersion");
        patch(14308, "au.version");
        List<Row> rows = rows(au.getAUPatchDetailsDo(14307), "AUPatchDetails");
        assertEquals(1, rows.size());
        assertEquals("https://updates.local/Patch_14307.ppm", rows.get(0).getString("PATCH_DOWNLOAD_URL"));
    }

    @Test
    void timeTakenForUpgradeIsReadFromThePatch() throws Exception {
        patch(14307, "au.version");
        assertEquals("00:20:00", au.getTimeTakenForUpgrade(14307L));
        // A version with no patch row gives null.
        assertNull(au.getTimeTakenForUpgrade(14308L));
    }

    @Test
    void auSettingsAreReadExceptOnARebrandedInstall() throws Exception {
        add("AUSettings", "PARAMETER", "isAUEnabled", "PARAMVALUE", "true");
        add("AUSettings", "PARAMETER", "isHotswapEnabled", "PARAMVALUE", "false");
        assertTrue(au.isAUEnabled());
        assertEquals(false, au.getAuSettingsHashmap().get("isHotswapEnabled"));
        // settings rewrites the whole file, so build.number is repeated next to rebrand=true.
        settings("build.number=14305", "rebrand=true");
        // The write drops any cache entry that depends on AUSettings, so the next read sees the
        // rebrand setting.
        add("AUSettings", "PARAMETER", "other", "PARAMVALUE", "x");
        assertFalse(au.isAUEnabled());
    }

    @Test
    void detectedPatchIsRecordedAndMailed() throws Exception {
        // Of the two addresses only admin@localhost is real, so exactly one mail is expected.
        notifyUsers("admin@localhost", "");
        patch(14307, "au.version");
        onWindows(au::updatePatchDetectedStatusInUpgradeHistory);
        Row upgrade = rows("UpgradeHistory").get(0);
        assertEquals(List.of("au.version"), statuses());
        // FROM is the running build from the settings file; PATCH_NAME is the file name at the end
        // of the patch URL.
        assertEquals(14305L, upgrade.getLong("FROM"));
        assertEquals(14307L, upgrade.getLong("TO"));
        assertEquals("Patch_14307.ppm", upgrade.getString("PATCH_NAME"));
        assertEquals(upgrade.getLong("UPGRADEID"), rows("PatchInstallationStatusHistory").get(0).getLong("UPGRADEID"));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Auto update: patch 14307 is available", mails[0].getSubject());
    }

    /**
     * The latest upgrade is kept where it still stands: waiting for a restart to 14308, hotswapped
     * to 14307 (by status or by an au.hotswapSuccess history row), or rescheduled for 14308. A
     * restart or reschedule for the older 14307, or a download even of 14308, is set to
     * au.latestVersion and a new au.version row follows. A completed install keeps its status and
     * gets a new row after it.
     */
    @ParameterizedTest
    @CsvSource({
            "au.restartMsg, 14308, false, au.restartMsg",
            "au.restartMsg, 14307, false, au.latestVersion au.version",
            "au.restartMsg, 14307, true, au.restartMsg",
            "au.hotswapSuccess, 14307, false, au.hotswapSuccess",
            "au.hotswapReschedule, 14308, false, au.hotswapReschedule",
            "au.hotswapReschedule, 14307, false, au.latestVersion au.version",
            "au.installationCompleted, 14307, false, au.installationCompleted au.version",
            "au.download, 14308, false, au.latestVersion au.version",
    })
    void detectionReplacesTheLatestEntryOnlyWhereItsStatusAllows(String status, long to, boolean hotswapped, String expected) throws Exception {
        patch(14308, "au.version");
        long upgradeId = history(status, to);
        if (hotswapped) {
            statusRow(upgradeId, "au.hotswapSuccess", 1);
        }
        au.updatePatchDetectedStatusInUpgradeHistory();
        assertEquals(List.of(expected.split(" ")), statuses());
    }

    @Test
    void closedEntryMakesWayAndClosesThePendingRestart() throws Exception {
        patch(14308, "au.version");
        // The explicit UPDATED_ON is set after the default of 1, so it wins, and the
        // au.latestVersion row counts as the newer entry. Detection closes the earlier pending
        // restart as well.
        history("au.restartMsg", 14306, "UPDATED_ON", 1L);
        history("au.latestVersion", 14307, "UPDATED_ON", 2L);
        au.updatePatchDetectedStatusInUpgradeHistory();
        assertEquals(List.of("au.latestVersion", "au.latestVersion", "au.version"), statuses());
    }

    @Test
    void statusActionMovesTheCurrentUpgrade() throws Exception {
        // With no upgrade to move, the call returns 0.
        assertEquals(0, au.updateStatusActionInUpgradeHistory("au.download"));
        patch(14307, "au.version");
        long upgradeId = history("au.version", 14307);
        assertEquals(upgradeId, au.updateStatusActionInUpgradeHistory("au.download"));
        assertEquals(List.of("au.download"), statuses());
        // au.download is stored as status id 2 in the status history row that the move adds.
        assertEquals(2L, rows("PatchInstallationStatusHistory").get(0).getLong("STATUSID"));
        au.updateStatusActionInUpgradeHistory("au.hotswapReschedule");
        // Once the upgrade is rescheduled, au.download no longer applies to it, so 0 comes back
        // and the status is kept.
        assertEquals(0, au.updateStatusActionInUpgradeHistory("au.download"));
        assertEquals(List.of("au.hotswapReschedule"), statuses());
    }

    @Test
    void upgradeIdIsTheOneWithTheHighestVersion() {
        history("au.version", 14306);
        long upgradeId = history("au.version", 14308);
        history("au.download", 14309);
        // Status id 1 matches the two au.version rows; the one going to 14308 is picked. No row
        // has id 7 (au.installationCompleted), so the second lookup gives 0.
        assertEquals(upgradeId, au.getUpgradeIdFromDo(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), 1L, QueryConstants.EQUAL)));
        assertEquals(0, au.getUpgradeIdFromDo(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), 7L, QueryConstants.EQUAL)));
    }

    @Test
    void statusIdAndNameTranslate() {
        assertEquals("au.installationCompleted", au.getStatusIdOrName(7L));
        assertEquals(20L, au.getStatusIdOrName("FILE_UPDATE_COMPLETED"));
        // The int 7 is not a Long, so the lookup gives null instead of a name.
        assertNull(au.getStatusIdOrName(7));
    }

    @Test
    void notificationIsMailedToTheNotifyUsersOnWindowsWithoutHA() throws Exception {
        // One message goes to the two real addresses, and GreenMail stores it once per recipient,
        // hence two received mails.
        notifyUsers("first@localhost", "", "second@localhost");
        onWindows(() -> au.sendNotification("Title", "Description", 1));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("Title", mails[0].getSubject());
        assertEquals("Description", GreenMailUtil.getBody(mails[0]));
        // Called off Windows, and then on Windows with ha.enabled set, it sends nothing, so the
        // count stays at 2.
        au.sendNotification("Title", "Description", 1);
        System.setProperty("ha.enabled", "true");
        try {
            onWindows(() -> au.sendNotification("Title", "Description", 1));
        } finally {
            System.clearProperty("ha.enabled");
        }
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void mailIdsAreNullWhereNoUserHasAnAddress() throws Exception {
        assertNull(au.getMailIdsForAU());
        notifyUsers("");
        assertNull(au.getMailIdsForAU());
    }

    @Test
    void upgradeToVersionIsTheHighestWaitingForARestart() throws Exception {
        // With no upgrade waiting for a restart, the result is -1.
        assertEquals(-1L, au.getUpgradeToVersion());
        history("au.restartMsg", 14307);
        history("au.restartMsg", 14308);
        history("au.download", 14309);
        // Only au.restartMsg rows count, so the download to 14309 is ignored.
        assertEquals(14308L, au.getUpgradeToVersion());
    }

    /**
     * From the first status at 1,000,000 ms to completion at 4,725,000 ms is 3,725,000 ms, which
     * is 3725 s or 01:02:05. A first status of FILE_UPDATE_STARTED leaves the total and end times
     * empty. Only the Auto upgrade sends a mail.
     */
    @ParameterizedTest
    @CsvSource({"Auto, PATCH_VALIDATION_STARTED, 01:02:05, 1", "Manual, PATCH_VALIDATION_STARTED, 01:02:05, 0", "Auto, FILE_UPDATE_STARTED, , 1"})
    void restartIntoTheNewBuildRecordsTheUpgradeTimes(String type, String firstStatus, String totalTime, int mails) throws Exception {
        settings("build.number=14307");
        notifyUsers("admin@localhost");
        long upgradeId = history("au.installationCompleted", 14307, "UPGRADE_TYPE", type);
        statusRow(upgradeId, firstStatus, 1_000_000);
        statusRow(upgradeId, "au.installationCompleted", 4_725_000);
        onWindows(au::updateTimeInUpgradeHistoryTable);
        // Without upgradeStatus.txt the job records nothing.
        assertNull(rows("UpgradeHistory").get(0).getLong("RESTART_END_TIME"));
        Files.writeString(HOME.resolve("upgradeStatus.txt"), "");
        onWindows(au::updateTimeInUpgradeHistoryTable);
        Row upgrade = rows("UpgradeHistory").get(0);
        assertEquals(totalTime, upgrade.getString("TOTAL_TIME"));
        assertEquals(totalTime == null ? null : 4_725_000L, upgrade.getLong("UPGRADE_END_TIME"));
        assertNotNull(upgrade.getLong("RESTART_END_TIME"));
        assertFalse(Files.exists(HOME.resolve("upgradeStatus.txt")));
        assertEquals(mails, greenMail.getReceivedMessages().length);
    }

    /**
     * Each row gives: upgrade status, an extra au.hotswapSuccess history row, whether the patch
     * file is on disk, the status expected after start-up, and whether patches.props survives. A
     * hotswapped upgrade is rescheduled either way. A waiting restart whose patch file is gone
     * becomes au.patchRemovedFromLocal. patches.props is deleted only when a hotswapped upgrade
     * still has its patch file.
     */
    @ParameterizedTest
    @CsvSource({
            "au.hotswapSuccess, false, false, au.hotswapReschedule, true",
            "au.restartMsg, false, false, au.patchRemovedFromLocal, true",
            "au.restartMsg, true, false, au.patchRemovedFromLocal, true",
            "au.hotswapSuccess, false, true, au.hotswapReschedule, false",
            "au.restartMsg, false, true, au.restartMsg, true",
    })
    void startUpReschedulesOrClosesTheReadyUpgrade(String status, boolean hotswapped, boolean ppmKept, String expected, boolean propsKept) throws Exception {
        long upgradeId = history(status, 14307, "PATCH_NAME", "Patch_14307.ppm");
        if (hotswapped) {
            statusRow(upgradeId, "au.hotswapSuccess", 1);
        }
        Files.writeString(HOME.resolve("patches/patches.props"), "");
        if (ppmKept) {
            Files.writeString(HOME.resolve("patches/Patch_14307.ppm"), "");
        }
        au.startUpDBHandling();
        assertEquals(List.of(expected), statuses());
        assertEquals(propsKept, Files.exists(HOME.resolve("patches/patches.props")));
    }

    @Test
    void startUpWithTheRestartLockOnlyClearsTheLock() throws Exception {
        history("au.hotswapSuccess", 14307, "PATCH_NAME", "Patch_14307.ppm");
        Files.createDirectories(HOME.resolve("lock"));
        Files.writeString(HOME.resolve("lock/updateAndRestart.lock"), "");
        au.startUpDBHandling();
        // The whole lock directory is removed, not just the file inside it.
        assertFalse(Files.exists(HOME.resolve("lock")));
        assertEquals(List.of("au.hotswapSuccess"), statuses());
    }

    @Test
    void initiatedByIsClearedOnUpgradesThatDidNotComplete() throws Exception {
        history("au.download", 14307, "INITIATED_BY", 5L);
        history("au.installationCompleted", 14306, "INITIATED_BY", 6L);
        au.clearInitiatedBy();
        // Only the upgrade that did not complete loses its INITIATED_BY.
        assertNull(rows("UpgradeHistory").get(0).getLong("INITIATED_BY"));
        assertEquals(6L, rows("UpgradeHistory").get(1).getLong("INITIATED_BY"));
    }

    @Test
    void localDateTimeAndEpochMillisConvert() {
        LocalDateTime time = LocalDateTime.of(2026, 1, 15, 10, 30, 5);
        long millis = au.localDateTimetoLong(time);
        // Adding 3,600,000 ms to the converted value must give the same time one hour later, which
        // checks both conversions together.
        assertEquals(time.plusHours(1), au.longtoLocalDateTime(millis + 3_600_000));
    }

    @Test
    void proxyComesFromTheSettings() throws Exception {
        // With no proxy.host in the settings there is no proxy, so null comes back.
        assertNull(au.getProxyProp());
        settings("build.number=14305", "proxy.host=localhost", "proxy.port=3128");
        ProxyProperties proxy = au.getProxyProp();
        assertEquals("localhost", proxy.getProxyAddress());
        assertEquals("3128", proxy.getProxyPort());
    }

    @Test
    void bannerShowsOnWindowsWithoutHAUntilAUIsTurnedOff() throws Exception {
        // With no audit rows the banner shows.
        assertTrue(onWindows(au::showAUBanner));
        long historyId = add("AdminAuditHistory", "ENTITY", "au_notification").getLong("HISTORYID");
        add("AdminAuditHistoryDiff", "HISTORYID", historyId, "COLUMNNAME", "isAUEnabled", "CURRENT_VALUE", "true");
        assertTrue(onWindows(au::showAUBanner));
        // The newer diff turns AU off, which hides the banner.
        add("AdminAuditHistoryDiff", "HISTORYID", historyId, "COLUMNNAME", "isAUEnabled", "CURRENT_VALUE", "false");
        assertFalse(onWindows(au::showAUBanner));
        // After the reset the banner is checked off Windows, and then on Windows with ha.enabled
        // set; both give false.
        emptyServerHome();
        assertFalse(au.showAUBanner());
        System.setProperty("ha.enabled", "true");
        try {
            assertFalse(onWindows(au::showAUBanner));
        } finally {
            System.clearProperty("ha.enabled");
        }
    }

    /**
     * A call that may throw checked exceptions and return a value, unlike Runnable.
     */
    private interface Call<T> {
        T run() throws Exception;
    }

    private static <T> T onWindows(Call<T> call) throws Exception {
        String osName = System.getProperty("os.name");
        // The previous os.name is put back in finally, so a failing call does not leave the name
        // changed for later tests.
        System.setProperty("os.name", "Windows Server 2022");
        try {
            return call.run();
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    private static void onWindows(Runnable call) throws Exception {
        // Wraps a call without a result; the null return is discarded.
        onWindows(() -> {
            call.run();
            return null;
        });
    }

    private static void settings(String... lines) throws Exception {
        Files.createDirectories(HOME.resolve("conf"));
        // The whole file is rewritten, so any setting not passed again is dropped. The SMTP lines
        // pointing at GreenMail are always appended.
        Files.writeString(HOME.resolve("conf/server.properties"), String.join("\n", lines)
                + "\nmail.smtp.host=127.0.0.1\nmail.smtp.port=3025\nmail.from=servicedesk@localhost\n");
    }

    private static Row add(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        try {
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            // Wrapping the checked exception lets the helpers that call this one declare no
            // throws.
            throw new IllegalStateException(e);
        }
        return row;
    }

    private static void patch(long version, String availability) {
        // For example, 14307 gives PATCH_ID 307 and BASE_VERSION 14300, so versions within a
        // ten-build block share a service pack.
        add("AUPatchDetails", "PATCH_ID", version - 14000, "BASE_VERSION", version / 10 * 10, "PATCH_VERSION", version,
                "PATCH_DOWNLOAD_URL", "https://updates.local/Patch_" + version + ".ppm", "PATCH_TYPE", "ppm",
                "AVAILABILITY", availability, "UPDATE_TIME", "00:20:00");
    }

    private long history(String status, long to, Object... columnsAndValues) {
        // The extra pairs go after these defaults, so a STATUSID, TO or UPDATED_ON passed in is
        // set last and replaces the default.
        List<Object> values = new ArrayList<>(List.of("STATUSID", au.getStatusIdOrName(status), "TO", to, "UPDATED_ON", 1L));
        values.addAll(List.of(columnsAndValues));
        return add("UpgradeHistory", values.toArray()).getLong("UPGRADEID");
    }

    private void statusRow(long upgradeId, String status, long updatedOn) {
        add("PatchInstallationStatusHistory", "UPGRADEID", upgradeId, "STATUSID", au.getStatusIdOrName(status), "UPDATEDON", updatedOn);
    }

    private static void notifyUsers(String... emailIds) {
        // One notify record is created per call, and every address is added to it, empty ones
        // included.
        long notifyId = add("AUNotifyUsers").getLong("ID");
        for (String emailId : emailIds) {
            add("AUNotifyToUsers", "NOTIFY_ID", notifyId, "EMAIL_ID", emailId);
        }
    }

    private static List<Row> rows(DataObject dataObject, String table) {
        List<Row> rows = new ArrayList<>();
        dataObject.getRows(table).forEachRemaining(rows::add);
        return rows;
    }

    private static List<Row> rows(String table) throws Exception {
        // Null criteria reads every row of the table.
        return rows(DataAccessUtil.getInstance().get(table, null), table);
    }

    /** The status of each UpgradeHistory row, oldest first. */
    private List<Object> statuses() throws Exception {
        List<Object> statuses = new ArrayList<>();
        rows("UpgradeHistory").forEach(row -> statuses.add(au.getStatusIdOrName(row.getLong("STATUSID"))));
        return statuses;
    }
}
