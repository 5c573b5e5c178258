/*
 * Robolectric tests that drive LBObservability only through its public calls and judge it by what
 * lands in the journal file, the CrashReport log, the shadow ActivityManager and a CollectorStub.
 * relaunch wipes every static field of the module, so whatever a test sees survive a launch must
 * be stored outside those fields. Timing tests use real sleeps, polling and reflection on private
 * start times.
 */
package com.bellevo.app;

import static com.bellevo.app.LBTestSupport.awaitWorkers;
import static com.bellevo.app.LBTestSupport.endProcess;
import static com.bellevo.app.LBTestSupport.events;
import static com.bellevo.app.LBTestSupport.journal;
import static com.bellevo.app.LBTestSupport.journalFile;
import static com.bellevo.app.LBTestSupport.relaunch;
import static com.bellevo.app.LBTestSupport.shippedSettings;
import static com.bellevo.app.LBTestSupport.withSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.bellevo.collector.CollectorStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Each test starts as the app does: launched from its manifest, consent not yet given. */
@RunWith(RobolectricTestRunner.class)
public class LBObservabilityTest {
    /**
     * Properties text for a stage build with auto_consent on; withSettings serves it in place of
     * the shipped asset.
     */
    private static final String STAGE = "enabled=true\napp_id=stage-app\nenvironment=stage\ncrash_test=true\nauto_consent=true\n";

    /**
     * Runs after every test so worker threads are finished or interrupted and the module's static
     * state is cleared before the next test's manifest launch.
     */
    @After
    public void endAppProcess() throws Exception {
        endProcess();
    }

    @Test
    public void launchLedgerCountsLaunchesOfOneInstallation() throws Exception {
        // The manifest launch recorded nothing without consent, so acceptance writes launch 1 and
        // relaunch writes launch 2.
        LBObservability.acceptPrivacyPolicy();
        relaunch();

        List<JSONObject> launches = events("launch_started");
        assertEquals(2, launches.size());
        assertEquals(1, launches.get(0).getLong("launch_seq"));
        assertEquals(2, launches.get(1).getLong("launch_seq"));
        assertEquals("explicit_consent", launches.get(0).getString("source"));
        assertEquals(launches.get(0).getString("installation_id"), launches.get(1).getString("installation_id"));
        assertNotEquals(launches.get(0).getString("launch_id"), launches.get(1).getString("launch_id"));
        assertEquals("1.2.0", launches.get(0).getString("app_version"));
        assertEquals("42", launches.get(0).getString("build"));
    }

    @Test
    public void crashReportingStartsOnlyWithExplicitConsent() throws Exception {
        // A context whose settings allow collection without consent; starting the module with it
        // records a launch but must not initialise crash reporting.
        Context withoutConsent = withSettings("enabled=true\napp_id=local\nallow_without_consent=true\n");
        LBObservability.startIfConsented(withoutConsent);
        assertEquals("allow_without_consent", events("launch_started").get(0).getString("source"));
        // An empty CrashReport log shows that crash reporting waits for explicit consent, even
        // when collection itself is already allowed.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").isEmpty());

        LBObservability.acceptPrivacyPolicy();
        // get(0) is still the launch recorded under allow_without_consent, so acceptance hands
        // crash reporting that launch's ids rather than starting a new launch.
        String installationId = events("launch_started").get(0).getString("installation_id");
        String launchId = events("launch_started").get(0).getString("launch_id");
        List<String> handed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReport")) {
            handed.add(item.msg);
        }
        // startsWith is used because the stub appends upload_process after channel, which this
        // check leaves open; the device_id is the installation_id.
        assertTrue(handed.get(0), handed.get(0).startsWith("initCrashReport app_id=local debug=false device_id=" + installationId
                + " app_version=1.2.0+42 channel=official"));
        assertTrue(handed.contains("setPersonalInfoCollectEnable false"));
        assertTrue(handed.contains("putUserData launch_id=" + launchId));
        assertTrue(handed.contains("putUserData launch_seq=1"));
        // These settings name no environment, so env=production is what the module reports by
        // default.
        assertTrue(handed.contains("putUserData env=production"));
    }

    @Test
    public void consentGatesTheJournal() throws Exception {
        // With the shipped settings, an unknown state allows nothing, so the manifest launch left
        // no journal file.
        assertEquals("unknown", LBObservability.consentState());
        assertFalse(journalFile().exists());
        assertFalse(LBObservability.recordPageJitter("long_frame", "pages/a", "pages/b", 40));

        LBObservability.enableAfterConsent();
        assertEquals("granted", LBObservability.consentState());
        assertEquals(1, journal().size());

        LBObservability.rejectPrivacyPolicy();
        assertEquals("denied", LBObservability.consentState());
        // Rejection deletes the journal file rather than emptying it, and relaunch does not
        // recreate it.
        assertFalse(journalFile().exists());
        assertFalse(LBObservability.recordPageJitter("long_frame", "pages/a", "pages/b", 40));
        relaunch();
        assertFalse(journalFile().exists());

        // Storing a different consent version turns the state to stale even after a denial; the
        // shipped settings allow neither fallback, so a stale relaunch records nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("bellevo_observability", Context.MODE_PRIVATE)
                .edit().putString("bellevo_privacy_consent_version", "2025-01-01").commit();
        assertEquals("stale", LBObservability.consentState());
        relaunch();
        assertFalse(journalFile().exists());
    }

    @Test
    public void routeDropsTheQueryAndIsCutTo160() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        String longRoute = "pages/" + "x".repeat(200);
        assertTrue(LBObservability.setRoute("pages/detail/index?id=7&ref=home"));
        LBObservability.markStartupUIShown();
        assertTrue(LBObservability.markFirstViewReady("pages/detail/index?id=7"));
        // markFirstViewReady's own route is stored minus its query: pages/detail/index?id=7 gives
        // pages/detail/index.
        assertEquals("pages/detail/index", events("first_view_ready").get(0).getString("last_route"));
        assertTrue(LBObservability.recordPageJitter("long_frame", "pages/a", longRoute + "?q=1", 40));
        // The route is 206 characters plus ?q=1; dropping the query and keeping the first 160
        // gives pages/ followed by 154 x's.
        assertEquals(longRoute.substring(0, 160), events("page_transition_jitter").get(0).getString("last_route"));
    }

    @Test
    public void startupTimingGivesSplashFirstViewAndNoMiss() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        assertTrue(LBObservability.markStartupUIShown());
        assertFalse(LBObservability.markStartupUIShown());
        assertTrue(LBObservability.markFirstViewReady("pages/home/index"));
        assertFalse(LBObservability.markFirstViewReady("pages/home/index"));
        for (String type : new String[] {"startup_ui_shown", "first_view_ready", "splash_completed"}) {
            List<JSONObject> found = events(type);
            assertEquals(type, 1, found.size());
            assertTrue(type, found.get(0).getLong("elapsed_ms") >= 0);
        }
        // No route was set, so this splash route is the module's default while the startup UI
        // shows.
        assertEquals("pages/startup/splash", events("startup_ui_shown").get(0).getString("last_route"));
        assertTrue(events("startup_deadline_missed").isEmpty());
        assertFalse(LBObservability.checkStartupDeadline());
    }

    @Test
    public void deadlineTimerReportsOneMissAfterFiveSeconds() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        LBObservability.markStartupUIShown();
        // Polls the journal every 100 ms for up to about 10 s, waiting for the module's own timer;
        // no call here triggers the miss.
        for (int waited = 0; waited < 100 && events("startup_deadline_missed").isEmpty(); waited++) {
            Thread.sleep(100L);
        }
        assertEquals(1, events("startup_deadline_missed").size());
        LBObservability.markFirstViewReady("pages/home/index");
        assertFalse(LBObservability.checkStartupDeadline());
        List<JSONObject> missed = events("startup_deadline_missed");
        assertEquals(1, missed.size());
        assertTrue(missed.get(0).getLong("elapsed_ms") > 5000);
        // The timer fired before any first view, so the route is still the splash default.
        assertEquals("pages/startup/splash", missed.get(0).getString("last_route"));
    }

    @Test
    public void lateFirstViewReportsTheMissOnce() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        LBObservability.markStartupUIShown();
        // Moves both private start times 6000 ms into the past, so the first view looks 6 s late
        // without waiting out the 5 s deadline.
        shiftBack("startupUiShownAt", 6_000L);
        shiftBack("currentLaunchStartedAt", 6_000L);
        LBObservability.markFirstViewReady("pages/home/index");
        assertFalse(LBObservability.checkStartupDeadline());
        List<JSONObject> missed = events("startup_deadline_missed");
        assertEquals(1, missed.size());
        assertTrue(missed.get(0).getLong("elapsed_ms") > 5000);
        // splash_completed is measured from a shifted start, so it carries the full 6000 ms shift.
        assertTrue(events("splash_completed").get(0).getLong("elapsed_ms") >= 6000);
    }

    @Test
    public void pageJitterNeedsEveryField() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        // A negative duration is accepted and stored as 0, as the elapsed_ms check below shows.
        assertTrue(LBObservability.recordPageJitter("long_frame", "pages/a", "pages/b", -5));
        assertFalse(LBObservability.recordPageJitter(" ", "pages/a", "pages/b", 40));
        assertFalse(LBObservability.recordPageJitter("long_frame", "pages/a", "", 40));
        List<JSONObject> jitter = events("page_transition_jitter");
        assertEquals(1, jitter.size());
        assertEquals("long_frame", jitter.get(0).getString("jitter_type"));
        assertEquals("pages/a", jitter.get(0).getString("from_route"));
        assertEquals("pages/b", jitter.get(0).getString("last_route"));
        assertEquals("ui_monitor", jitter.get(0).getString("source"));
        assertEquals(0, jitter.get(0).getLong("elapsed_ms"));
    }

    @Test
    public void journalKeepsTheNewestWithinItsLimits() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        // Routes of 156 characters stay under the 160 cut, so the byte limit is checked with long
        // lines, not just the line count.
        String route = "pages/" + "r".repeat(150);
        for (int index = 0; index < 150; index++) {
            LBObservability.recordPageJitter("long_frame", route, route, index);
        }
        List<JSONObject> kept = journal();
        assertTrue(kept.size() <= 100);
        assertTrue(journalFile().length() <= 64 * 1024);
        // The last kept line is the 150th call, with elapsed 149, so trimming drops the oldest
        // lines and never the newest.
        assertEquals(149, kept.get(kept.size() - 1).getLong("elapsed_ms"));
    }

    @Test
    public void uploadSendsTheJournalAndEmptiesIt() throws Exception {
        // The collector listens at the endpoint and key the app ships, so the module's own upload
        // reaches it.
        Properties settings = shippedSettings();
        CollectorStub collector = new CollectorStub(settings.getProperty("endpoint"), settings.getProperty("app_key"));
        try {
            LBObservability.acceptPrivacyPolicy();
            LBObservability.recordPageJitter("long_frame", "pages/a", "pages/b", 40);
            List<JSONObject> recorded = journal();
            // flushIfIdle returns true when it starts an upload; awaitWorkers then waits for the
            // upload thread to end.
            assertTrue(LBObservability.flushIfIdle());
            awaitWorkers(false);
            // A successful upload deletes the journal file, and every recorded line has reached
            // the collector once.
            assertFalse(journalFile().exists());
            assertEquals(recorded.size(), collector.events().size());
            for (JSONObject event : collector.events()) {
                assertEquals(recorded.get(0).getString("installation_id"), event.getString("installation_id"));
            }
        } finally {
            collector.stop();
        }
    }

    @Test
    public void uploadRefusedByTheCollectorKeepsEveryEvent() throws Exception {
        // A collector with the wrong key answers 401 to every batch.
        CollectorStub collector = new CollectorStub(shippedSettings().getProperty("endpoint"), "another-key");
        try {
            LBObservability.acceptPrivacyPolicy();
            LBObservability.recordPageJitter("long_frame", "pages/a", "pages/b", 40);
            assertTrue(LBObservability.flushIfIdle());
            awaitWorkers(false);
            // Both recorded events, the launch and the jitter, stay in the journal after the
            // refused upload.
            assertEquals(2, journal().size());
            assertTrue(collector.events().isEmpty());
        } finally {
            collector.stop();
        }
    }

    @Test
    public void exitReasonsAreMatchedToThePreviousLaunch() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        JSONObject previous = events("launch_started").get(0);
        long previousStart = previous.getLong("client_ts");
        ShadowActivityManager activityManager = shadowOf((ActivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, previousStart + 1));
        // An ANR stamped a minute ahead falls after every launch start, so no launch can be
        // matched to it.
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, System.currentTimeMillis() + 60_000L));
        // A native crash a minute before the first launch falls before the collection window and
        // is dropped.
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, previousStart - 60_000L));
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_LOW_MEMORY, previousStart + 1));
        // Makes the next launch start strictly later than the exits stamped previousStart + 1.
        Thread.sleep(5L);
        relaunch();
        // The new launch's first view schedules the exit-reason read on its worker thread, and
        // awaitWorkers waits for that thread.
        LBObservability.markFirstViewReady("pages/home/index");
        awaitWorkers(false);

        List<JSONObject> crashes = events("fatal_crash_observed");
        assertEquals(1, crashes.size());
        assertEquals("matched", crashes.get(0).getString("match_confidence"));
        assertEquals(previous.getString("launch_id"), crashes.get(0).getString("launch_id"));
        assertEquals(1, crashes.get(0).getLong("launch_seq"));
        assertEquals("1.2.0", crashes.get(0).getString("app_version"));
        assertEquals("42", crashes.get(0).getString("build"));
        List<JSONObject> anrs = events("anr_observed");
        assertEquals(1, anrs.size());
        assertEquals("unmatched", anrs.get(0).getString("match_confidence"));
        // An unmatched exit has no launch to take values from, so its version is unknown and its
        // launch_seq is 0.
        assertEquals("unknown", anrs.get(0).getString("app_version"));
        assertEquals(0, anrs.get(0).getLong("launch_seq"));
        assertEquals(1, events("platform_diagnostic_checked").size());

        // A later launch reads the same exits again and records none of them a second time.
        relaunch();
        LBObservability.markFirstViewReady("pages/home/index");
        awaitWorkers(false);
        assertEquals(1, events("fatal_crash_observed").size());
        assertEquals(1, events("anr_observed").size());
        // Each read still writes its own platform_diagnostic_checked, so that count rises to 2.
        assertEquals(2, events("platform_diagnostic_checked").size());
    }

    @Test
    public void rejectionClosesTheCollectionWindow() throws Exception {
        LBObservability.acceptPrivacyPolicy();
        long previousStart = events("launch_started").get(0).getLong("client_ts");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, previousStart + 1));
        LBObservability.rejectPrivacyPolicy();
        // Rejection closes the window; after this sleep, acceptance opens a new one that starts
        // after the crash, so the crash is dropped and only the read's diagnostic event is
        // written.
        Thread.sleep(5L);
        LBObservability.acceptPrivacyPolicy();
        LBObservability.markFirstViewReady("pages/home/index");
        awaitWorkers(false);
        assertTrue(events("fatal_crash_observed").isEmpty());
        assertEquals(1, events("platform_diagnostic_checked").size());
    }

    @Test
    public void verificationBuildIsReadyOnlyOnAStartedStageBuild() throws Exception {
        assertFalse(LBObservability.isVerificationBuildEnabled());
        assertEquals("验证构建未启用：仅支持 stage", LBObservability.verificationBuildStatus());

        // A second start in the same process, now with stage settings, is allowed by auto_consent
        // because no consent was given.
        LBObservability.startIfConsented(withSettings(STAGE));
        assertTrue(LBObservability.isVerificationBuildEnabled());
        assertEquals("验证环境已就绪，请选择一种故障进行测试", LBObservability.verificationBuildStatus());
        assertEquals("stage_auto_consent", events("launch_started").get(0).getString("source"));
    }

    private static ApplicationExitInfo exit(int reason, long timestamp) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.bellevo.app")
                .setReason(reason)
                .setTimestamp(timestamp)
                .build();
    }

    /**
     * Subtracts ms from a private static long of LBObservability; a renamed or non-long field
     * makes the test throw.
     */
    private static void shiftBack(String name, long ms) throws Exception {
        Field field = LBObservability.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, field.getLong(null) - ms);
    }
}
