/*
 * Keeps a per-install launch ledger and app health events as newline-delimited JSON in internal
 * storage, gated by privacy consent, and uploads batches of it to a configured endpoint.
 * startIfConsented opens a launch: it reads the previous launch from SharedPreferences, stores the
 * new one and sets up the CrashReport SDK. UI hooks then mark splash shown, first view ready,
 * routes and page jitter, and each of these appends an event line. All state is static and shared.
 * The launch, consent and deadline methods synchronize on the class, and three background threads
 * (deadline timer, exit-info reader, uploader) write back through the same lock. Every append
 * checks consent again, so rejectPrivacyPolicy stops new writes at once.
 */
package com.bellevo.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LBObservability {
    /**
     * SharedPreferences file that holds the installation ID, the launch ledger, the collection
     * window, the exit high-water mark and the consent value.
     */
    private static final String PREFS = "bellevo_observability";
    private static final String CONFIG_ASSET = "lb-observability.properties";
    private static final String INSTALL_ID_KEY = "installation_id";
    private static final String LAUNCH_SEQ_KEY = "launch_seq";
    private static final String CURRENT_LAUNCH_KEY = "current_launch_id";
    private static final String CURRENT_LAUNCH_STARTED_KEY = "current_launch_started_at";
    private static final String CURRENT_APP_VERSION_KEY = "current_app_version";
    private static final String CURRENT_APP_BUILD_KEY = "current_app_build";
    private static final String COLLECTION_STARTED_KEY = "collection_started_at_ms";
    private static final String COLLECTION_ACTIVE_KEY = "collection_active";
    private static final String EXIT_RECORDED_UNTIL_KEY = "exit_recorded_until_ms";
    /**
     * The stored consent value is "denied", empty, or the policy version that was accepted;
     * consentState maps it to a state name.
     */
    private static final String CONSENT_KEY = "bellevo_privacy_consent_version";
    private static final String POLICY_VERSION = "2026-11-16";
    /**
     * Journal cap. An append that would take the file past this size, or past MAX_EVENTS lines,
     * first trims the oldest lines.
     */
    private static final int MAX_JOURNAL_BYTES = 64 * 1024;
    private static final int MAX_EVENTS = 100;
    /**
     * Upload body cap. uploadPayload stops adding events once the serialized batch would exceed
     * it.
     */
    private static final int MAX_REQUEST_BYTES = 64 * 1024;
    private static final long STARTUP_DEADLINE_MS = 5000L;
    /**
     * Floor for the elapsed value reported on a missed deadline, so the reported value is always
     * above the 5000 ms threshold.
     */
    private static final long STARTUP_DEADLINE_MIN_ELAPSED_MS = STARTUP_DEADLINE_MS + 1L;
    private static final String TAG = "LB-Observability";

    /**
     * Application context set by the start methods. prefs(), loadConfig() and journalFile() all
     * read it.
     */
    private static Context appContext;
    private static boolean started;
    private static boolean crashReportInitialized;
    private static String installationId = "";
    private static String launchId = "";
    /**
     * The previous* fields are read before the ledger is overwritten. collectPlatformExitInfo uses
     * them to tie an exit to the prior launch.
     */
    private static long launchSequence;
    private static long previousLaunchSequence;
    private static String previousLaunchId = "";
    private static long previousLaunchStartedAt;
    private static long currentLaunchStartedAt;
    /**
     * Stays zero until markStartupUIShown runs. The deadline checks do nothing while it is zero.
     */
    private static long startupUiShownAt;
    /**
     * Allows at most one startup_deadline_missed per launch. rejectPrivacyPolicy sets it to true
     * to silence the deadline path.
     */
    private static boolean startupDeadlineEmitted;
    private static ScheduledExecutorService startupDeadlineExecutor;
    private static ScheduledFuture<?> startupDeadlineFuture;
    private static String lastRoute = "";
    private static String previousAppVersion = "";
    private static String previousAppBuild = "";
    /**
     * Start of the current collection window. Exit records are tested against it through
     * LBObservabilityPolicy.
     */
    private static long collectionStartedAtMs;
    /**
     * True once the first view is recorded. rejectPrivacyPolicy also sets it so that
     * markFirstViewReady returns false.
     */
    private static boolean firstViewTracked;
    /**
     * The upload connection in flight, kept so that rejectPrivacyPolicy can disconnect it.
     */
    private static HttpURLConnection uploadConnection;

    /**
     * Holder of static members only; it is never instantiated.
     */
    private LBObservability() {
    }

    /**
     * The ledger must start first: initializeCrashReportIfConsented returns early unless started
     * is true, and it reads installationId and launchId.
     */
    public static synchronized void startIfConsented(Context context) {
        startLaunchLedgerIfConsented(context);
        initializeCrashReportIfConsented(context);
    }

    /**
     * Opens a new launch when config and consent allow collection. When they don't, it stores
     * collection_active=false, so the next allowed start opens a fresh collection window.
     */
    static synchronized void startLaunchLedgerIfConsented(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        Properties config = loadConfig();
        boolean autoConsent = stageAutoConsent(config);
        if (!collectionAllowed(config)) {
            prefs().edit().putBoolean(COLLECTION_ACTIVE_KEY, false).commit();
            return;
        }
        // Repeat calls, for example from acceptPrivacyPolicy, do nothing until rejectPrivacyPolicy
        // clears started.
        if (started) {
            return;
        }
        started = true;
        cancelStartupDeadline();
        SharedPreferences prefs = prefs();
        // The installation ID is created on the first allowed start and then reused on every
        // launch.
        installationId = prefs.getString(INSTALL_ID_KEY, "");
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_ID_KEY, installationId).commit();
        }
        // Takes a snapshot of the previous launch before the commit below overwrites these keys.
        previousLaunchId = prefs.getString(CURRENT_LAUNCH_KEY, "");
        previousLaunchStartedAt = prefs.getLong(CURRENT_LAUNCH_STARTED_KEY, 0L);
        previousLaunchSequence = prefs.getLong(LAUNCH_SEQ_KEY, 0L);
        previousAppVersion = prefs.getString(CURRENT_APP_VERSION_KEY, "");
        previousAppBuild = prefs.getString(CURRENT_APP_BUILD_KEY, "");
        boolean collectionActive = prefs.getBoolean(COLLECTION_ACTIVE_KEY, false);
        collectionStartedAtMs = prefs.getLong(COLLECTION_STARTED_KEY, 0L);
        // A new window starts when collection was inactive (first run, or after rejection) or has
        // no stored start; otherwise the existing window carries on. After a rejection stored 0
        // and false, the next accepted start sets it to now.
        if (!collectionActive || collectionStartedAtMs <= 0) {
            collectionStartedAtMs = System.currentTimeMillis();
            prefs.edit()
                    .putLong(COLLECTION_STARTED_KEY, collectionStartedAtMs)
                    .putBoolean(COLLECTION_ACTIVE_KEY, true)
                    .commit();
        }
        // The sequence increments the stored value. With 4 stored, this launch is 5 and
        // previousLaunchSequence is 4.
        launchSequence = prefs.getLong(LAUNCH_SEQ_KEY, 0L) + 1;
        launchId = UUID.randomUUID().toString();
        currentLaunchStartedAt = System.currentTimeMillis();
        startupUiShownAt = 0L;
        startupDeadlineEmitted = false;
        lastRoute = "";
        // The label is versionName+versionCode, e.g. "1.2.0+37". It is stored so the next launch
        // can test whether an exit came from the same build.
        String currentAppVersion = appVersionLabel();
        prefs.edit()
                .putLong(LAUNCH_SEQ_KEY, launchSequence)
                .putString(CURRENT_LAUNCH_KEY, launchId)
                .putLong(CURRENT_LAUNCH_STARTED_KEY, currentLaunchStartedAt)
                .putString(CURRENT_APP_VERSION_KEY, currentAppVersion)
                .putString(CURRENT_APP_BUILD_KEY, String.valueOf(appVersionCode()))
                .commit();
        firstViewTracked = false;
        // LBObservabilityPolicy derives the collection basis, which goes into the launch_started
        // event's source field; the route is null, so last_route is written as empty.
        String collectionBasis = LBObservabilityPolicy.launchCollectionBasis(consentState(), autoConsent);
        appendEvent("launch_started", launchId, null, collectionBasis);
    }

    /**
     * Sets up CrashReport at most once, only after the ledger has started, and only with granted
     * consent or stage auto-consent. allow_without_consent does not suffice here, unlike for the
     * ledger. It also needs enabled=true and a non-empty app_id.
     */
    static synchronized void initializeCrashReportIfConsented(Context context) {
        if (context == null || !started || crashReportInitialized) {
            return;
        }
        appContext = context.getApplicationContext();
        Properties config = loadConfig();
        if (!explicitConsentAllowed(config)) {
            return;
        }
        String appId = config.getProperty("app_id", "").trim();
        if (!Boolean.parseBoolean(config.getProperty("enabled", "false")) || appId.isEmpty()) {
            return;
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
        // The random installation ID doubles as the device ID, so crash reports can be joined to
        // journal events.
        strategy.setDeviceID(installationId);
        strategy.setAppVersion(appVersionLabel());
        strategy.setAppChannel(config.getProperty("channel", "official"));
        strategy.setUploadProcess(true);
        CrashReport.initCrashReport(appContext, appId, false, strategy);
        CrashReport.setPersonalInfoCollectEnable(false);
        CrashReport.setDeviceModel(appContext, Build.MODEL);
        // Tags crash reports with this launch's ID, sequence and environment.
        CrashReport.putUserData(appContext, "launch_id", launchId);
        CrashReport.putUserData(appContext, "launch_seq", String.valueOf(launchSequence));
        CrashReport.putUserData(appContext, "env", config.getProperty("environment", "production"));
        crashReportInitialized = true;
    }

    /**
     * True only when the ledger has started and the config has enabled=true, environment "stage"
     * and crash_test=true.
     */
    static boolean isVerificationBuildEnabled() {
        Properties config = loadConfig();
        return started
                && Boolean.parseBoolean(config.getProperty("enabled", "false"))
                && "stage".equals(config.getProperty("environment", "production"))
                && Boolean.parseBoolean(config.getProperty("crash_test", "false"));
    }

    /**
     * Returns a status text for display. It checks enabled, environment, crash_test and then
     * started, in that order, and returns the text for the first check that fails.
     */
    static String verificationBuildStatus() {
        Properties config = loadConfig();
        if (!Boolean.parseBoolean(config.getProperty("enabled", "false"))) {
            return "验证构建未启用：enabled=false";
        }
        if (!"stage".equals(config.getProperty("environment", "production"))) {
            return "验证构建未启用：仅支持 stage";
        }
        if (!Boolean.parseBoolean(config.getProperty("crash_test", "false"))) {
            return "验证构建未启用：crash_test=false";
        }
        if (!started) {
            return "Bugly 尚未初始化：请确认隐私 consent 已开启";
        }
        return "验证环境已就绪，请选择一种故障进行测试";
    }

    /**
     * Maps the stored value: "denied" gives denied; no context, or a missing or empty value, gives
     * unknown; the current policy version gives granted; any other version gives stale, which
     * forces consent again after the policy version changes.
     */
    public static String consentState() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return "unknown";
        }
        String state = prefs.getString(CONSENT_KEY, "");
        if ("denied".equals(state)) {
            return "denied";
        }
        if (state == null || state.isEmpty()) {
            return "unknown";
        }
        return POLICY_VERSION.equals(state) ? "granted" : "stale";
    }

    /**
     * Stores the current policy version and restarts collection through startIfConsented if a
     * context has already been seen. Always returns true.
     */
    public static synchronized boolean acceptPrivacyPolicy() {
        prefs().edit().putString(CONSENT_KEY, POLICY_VERSION).commit();
        if (appContext != null) {
            startIfConsented(appContext);
        }
        return true;
    }

    /**
     * Stores the denial and tears everything down: cancels the deadline timer, deletes the
     * journal, closes the collection window, drops any upload and clears started. Setting
     * firstViewTracked and startupDeadlineEmitted to true makes the first-view and deadline paths
     * return false until the next start resets them.
     */
    public static synchronized boolean rejectPrivacyPolicy() {
        prefs().edit().putString(CONSENT_KEY, "denied").commit();
        cancelStartupDeadline();
        File journal = journalFile();
        if (journal.exists()) {
            journal.delete();
        }
        collectionStartedAtMs = 0L;
        prefs().edit()
                .putLong(COLLECTION_STARTED_KEY, 0L)
                .putBoolean(COLLECTION_ACTIVE_KEY, false)
                .commit();
        // The upload thread clears this field only if it still holds its own connection, so
        // nulling it here does not clash with that thread.
        if (uploadConnection != null) {
            uploadConnection.disconnect();
            uploadConnection = null;
        }
        started = false;
        firstViewTracked = true;
        startupDeadlineEmitted = true;
        return true;
    }

    /**
     * Same as acceptPrivacyPolicy.
     */
    public static void enableAfterConsent() {
        acceptPrivacyPolicy();
    }

    /**
     * Returns false before start. Otherwise it cleans the route (newlines become spaces, it is
     * trimmed and cut to 160 chars) and stores it as last_route, both locally and in CrashReport
     * user data.
     */
    public static boolean setRoute(String route) {
        if (!started) {
            return false;
        }
        String safeRoute = safe(route, 160);
        // Drop the query string from the route.
        int query = safeRoute.indexOf('?');
        // For example, "pages/a?id=3" becomes "pages/a".
        if (query >= 0) {
            safeRoute = safeRoute.substring(0, query);
        }
        lastRoute = safeRoute;
        CrashReport.putUserData(appContext, "last_route", safeRoute);
        return true;
    }

    /**
     * Runs once per launch. It writes first_view_ready with the ms since launch start and, if the
     * splash was shown, splash_completed with the ms since the splash. It then starts the delayed
     * exit-info read.
     */
    public static synchronized boolean markFirstViewReady(String route) {
        if (!started || firstViewTracked) {
            return false;
        }
        firstViewTracked = true;
        // Cancelling first keeps a pending timer from also reporting; firstViewTracked already
        // blocks checkStartupDeadline.
        cancelStartupDeadline();
        setRoute(route);
        long now = System.currentTimeMillis();
        // Negative clock differences are clamped to 0, and the value is 0 when the launch start is
        // unknown.
        long elapsed = currentLaunchStartedAt > 0 ? Math.max(0, now - currentLaunchStartedAt) : 0L;
        appendEventDetails("first_view_ready", launchId, lastRoute, "", elapsed, "", "");
        long splashElapsed = 0L;
        if (startupUiShownAt > 0) {
            splashElapsed = Math.max(0, now - startupUiShownAt);
            appendEventDetails("splash_completed", launchId, lastRoute, "", splashElapsed, "", "");
        }
        // Covers a splash that overran without the timer reporting. Splash at 1000 ms and first
        // view at 7000 ms give splashElapsed 6000 ≥ 5000, so the event is written here with
        // elapsed at least 5001.
        if (!startupDeadlineEmitted && startupUiShownAt > 0 && splashElapsed >= STARTUP_DEADLINE_MS) {
            startupDeadlineEmitted = true;
            appendEventDetails("startup_deadline_missed", launchId, lastRoute, "", Math.max(STARTUP_DEADLINE_MIN_ELAPSED_MS, elapsed), "", "");
        }
        CrashReport.putUserData(appContext, "last_route", lastRoute);
        // Read the platform exit reasons a little after the first view is shown.
        new Thread(() -> {
            try {
                // The wait and the read run off the class lock. collectPlatformExitInfo takes the
                // lock only through the append methods.
                Thread.sleep(3000L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and skips the read.
                Thread.currentThread().interrupt();
                return;
            }
            collectPlatformExitInfo();
        }, "LB-Observability-ExitInfo").start();
        return true;
    }

    /**
     * Records the splash start once per launch and sets the route to the splash page. It logs the
     * ms since launch start and arms a 5000 ms timer bound to this launch ID.
     */
    public static synchronized boolean markStartupUIShown() {
        if (!started || startupUiShownAt > 0) {
            return false;
        }
        startupUiShownAt = System.currentTimeMillis();
        setRoute("pages/startup/splash");
        long elapsed = currentLaunchStartedAt > 0
                ? Math.max(0, startupUiShownAt - currentLaunchStartedAt)
                : 0L;
        appendEventDetails("startup_ui_shown", launchId, "pages/startup/splash", "", elapsed, "", "");
        scheduleStartupDeadline(launchId);
        return true;
    }

    /**
     * Manual check against the current launch; it returns false until 5000 ms have passed since
     * the splash.
     */
    public static synchronized boolean checkStartupDeadline() {
        return checkStartupDeadline(launchId);
    }

    /**
     * Writes startup_deadline_missed only if the splash was shown, the first view is not ready,
     * nothing was emitted yet and 5000 ms have passed. The launch ID test stops a timer armed for
     * an earlier launch (for example before a reject and restart) from reporting into a new one.
     */
    private static synchronized boolean checkStartupDeadline(String scheduledLaunchId) {
        if (!started || firstViewTracked || startupDeadlineEmitted || startupUiShownAt <= 0
                || scheduledLaunchId == null
                || !scheduledLaunchId.equals(launchId)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - startupUiShownAt < STARTUP_DEADLINE_MS) {
            return false;
        }
        startupDeadlineEmitted = true;
        long elapsed = currentLaunchStartedAt > 0 ? Math.max(0, now - currentLaunchStartedAt) : 0L;
        // Falls back to the splash route when no route has been set.
        String route = lastRoute.isEmpty() ? "pages/startup/splash" : lastRoute;
        appendEventDetails("startup_deadline_missed", launchId, route, "", Math.max(STARTUP_DEADLINE_MIN_ELAPSED_MS, elapsed), "", "");
        return true;
    }

    /**
     * Replaces any pending timer. The executor is created on first use as one daemon thread and is
     * reused across launches. Each task carries the launch ID it was armed for.
     */
    private static void scheduleStartupDeadline(String scheduledLaunchId) {
        cancelStartupDeadline();
        if (startupDeadlineExecutor == null) {
            startupDeadlineExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "LB-Observability-Deadline");
                thread.setDaemon(true);
                return thread;
            });
        }
        startupDeadlineFuture = startupDeadlineExecutor.schedule(
                () -> checkStartupDeadline(scheduledLaunchId),
                STARTUP_DEADLINE_MS,
                TimeUnit.MILLISECONDS
        );
    }

    private static void cancelStartupDeadline() {
        ScheduledFuture<?> future = startupDeadlineFuture;
        if (future == null) {
            return;
        }
        // cancel(false) lets a check that is already running finish; that check holds the class
        // lock anyway.
        future.cancel(false);
        startupDeadlineFuture = null;
    }

    /**
     * Returns false before start, or if any of the three strings is empty after cleaning (jitter
     * type cut to 32 chars, routes to 160). Otherwise it logs page_transition_jitter with the
     * target as last_route, source "ui_monitor" and a negative duration clamped to 0.
     */
    public static boolean recordPageJitter(String jitterType, String fromRoute, String toRoute, long durationMs) {
        if (!started) {
            return false;
        }
        String safeJitter = safe(jitterType, 32);
        String safeFrom = safe(fromRoute, 160);
        String safeTo = safe(toRoute, 160);
        if (safeJitter.isEmpty() || safeFrom.isEmpty() || safeTo.isEmpty()) {
            return false;
        }
        appendEventDetails(
                "page_transition_jitter",
                launchId,
                safeTo,
                "ui_monitor",
                Math.max(0, durationMs),
                safeFrom,
                safeJitter
        );
        return true;
    }

    /**
     * Returns true when an upload thread was started. It returns false when not started, when
     * consent is missing, when the journal is empty, or when endpoint or app_key is unset. Only a
     * 2xx response whose JSON has code 0 removes events, and only the IDs that were sent, so
     * events appended during the upload stay.
     */
    public static synchronized boolean flushIfIdle() {
        if (!started || !consentAllowed()) {
            return false;
        }
        File journal = journalFile();
        if (!journal.isFile() || journal.length() == 0) {
            return false;
        }
        String endpoint = loadConfig().getProperty("endpoint", "").trim();
        String key = loadConfig().getProperty("app_key", "").trim();
        if (endpoint.isEmpty() || key.isEmpty()) {
            return false;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The snapshot is taken once; null means no line qualified for this installation.
                UploadPayload payloadSnapshot = uploadPayload(journal);
                if (payloadSnapshot == null) {
                    return;
                }
                // Consent may have been revoked while the payload was built, so it is checked
                // before connecting and again under the lock below.
                if (!consentAllowed()) {
                    return;
                }
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                // Re-check consent under the lock so a concurrent rejection can abort the upload.
                synchronized (LBObservability.class) {
                    if (!consentAllowed()) {
                        connection.disconnect();
                        return;
                    }
                    uploadConnection = connection;
                }
                // Connect and read each time out after 4 s.
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Bellevo-App-Key", key);
                connection.getOutputStream().write(payloadSnapshot.body);
                int status = connection.getResponseCode();
                // A non-2xx status, a code other than 0, or any exception leaves the journal as it
                // is, so the events are tried again on a later flush.
                if (status >= 200 && status < 300) {
                    byte[] response = readStream(connection.getInputStream());
                    JSONObject body = new JSONObject(new String(response, StandardCharsets.UTF_8));
                    if (body.optInt("code", -1) == 0) {
                        removeUploadedEvents(journal, payloadSnapshot.eventIDs);
                    }
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "native observability upload failed", throwable);
            } finally {
                // Clears the shared field only if it still points at this connection, since a
                // rejection may already have replaced it.
                synchronized (LBObservability.class) {
                    if (uploadConnection == connection) {
                        uploadConnection = null;
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "LB-Observability-Upload").start();
        return true;
    }

    /**
     * Scans the journal oldest first and skips empty, unparseable, ID-less, duplicate and
     * other-installation lines. After each accepted event it serializes the whole batch again;
     * once that exceeds 64 KiB it removes the last event and stops. Returns null when nothing was
     * accepted.
     */
    private static UploadPayload uploadPayload(File journal) throws Exception {
        String journalText = new String(readFile(journal), StandardCharsets.UTF_8);
        List<JSONObject> events = new ArrayList<>();
        Set<String> eventIDs = new HashSet<>();
        for (String line : journalText.split("\\n")) {
            // Once MAX_EVENTS is reached, the loop keeps running over the remaining lines but adds
            // nothing.
            if (line.isEmpty() || events.size() >= MAX_EVENTS) {
                continue;
            }
            final JSONObject event;
            try {
                event = new JSONObject(line);
            } catch (Throwable ignored) {
                continue;
            }
            String eventID = event.optString("event_id", "");
            if (eventID.isEmpty() || !installationId.equals(event.optString("installation_id", ""))
                    || !eventIDs.add(eventID)) {
                continue;
            }
            events.add(event);
            // Each trial batch gets its own batch_id, and the final body is built again at the end
            // with another one.
            byte[] candidate = batchPayload(events);
            if (candidate.length > MAX_REQUEST_BYTES) {
                events.remove(events.size() - 1);
                eventIDs.remove(eventID);
                break;
            }
        }
        if (events.isEmpty()) {
            return null;
        }
        return new UploadPayload(batchPayload(events), eventIDs);
    }

    /**
     * Wraps the events in an envelope with schema_version 1, the installation ID and a new random
     * batch_id on every call.
     */
    private static byte[] batchPayload(List<JSONObject> events) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject event : events) {
            array.put(event);
        }
        JSONObject batch = new JSONObject();
        batch.put("schema_version", 1);
        batch.put("installation_id", installationId);
        batch.put("batch_id", UUID.randomUUID().toString());
        batch.put("events", array);
        return batch.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs under the class lock, so it cannot interleave with appends. It keeps every line whose
     * event_id was not uploaded and deletes the file when nothing remains.
     */
    private static synchronized void removeUploadedEvents(File journal, Set<String> uploaded) {
        try {
            String journalText = new String(readFile(journal), StandardCharsets.UTF_8);
            StringBuilder retained = new StringBuilder();
            for (String line : journalText.split("\\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    JSONObject event = new JSONObject(line);
                    if (!uploaded.contains(event.optString("event_id", ""))) {
                        retained.append(line).append('\n');
                    }
                } catch (Throwable ignored) {
                    // Irreparable rows cannot be uploaded and are dropped by successful cleanup.
                }
            }
            if (retained.length() == 0) {
                journal.delete();
                return;
            }
            // Writes to a .tmp file and renames it over the journal. If the rename fails, it
            // overwrites the journal in place and removes the temporary file.
            File temporary = new File(journal.getParentFile(), journal.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                output.write(retained.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(journal)) {
                try (FileOutputStream output = new FileOutputStream(journal, false)) {
                    output.write(retained.toString().getBytes(StandardCharsets.UTF_8));
                }
                temporary.delete();
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "remove uploaded observability events failed", throwable);
        }
    }

    /**
     * This needs API 30 or later and reads at most the 20 most recent exit records. Only crash,
     * native crash and ANR are recorded, and only when LBObservabilityPolicy accepts the exit time
     * against the collection start. Each exit is recorded once: exits at or before the newest one
     * already recorded are skipped, as every later launch reads them again.
     */
    private static void collectPlatformExitInfo() {
        // appContext is null when no start has happened.
        if (Build.VERSION.SDK_INT < 30 || appContext == null) {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(
                    appContext.getPackageName(),
                    0,
                    20
            );
            // recordedUntil is the high-water mark kept across launches. With 1000 stored and
            // exits at 900, 1200 and 1500, it skips 900, records the other two and stores 1500.
            long recordedUntil = prefs().getLong(EXIT_RECORDED_UNTIL_KEY, 0L);
            long newestRecorded = recordedUntil;
            for (ApplicationExitInfo exit : exits) {
                String reason = exitReasonName(exit.getReason());
                boolean crash = "REASON_CRASH".equals(reason) || "REASON_CRASH_NATIVE".equals(reason);
                boolean anr = "REASON_ANR".equals(reason);
                if (!crash && !anr) {
                    continue;
                }
                boolean observedAfterConsent = LBObservabilityPolicy.observationAfterCollectionStart(
                        exit.getTimestamp(),
                        collectionStartedAtMs
                );
                if (!observedAfterConsent || exit.getTimestamp() <= recordedUntil) {
                    continue;
                }
                newestRecorded = Math.max(newestRecorded, exit.getTimestamp());
                // An exit is matched only if its time falls within [previous start, current start)
                // and the previous version label equals the running one. Previous start 10000,
                // current 20000 and an exit at 15000 with the same "1.2.0+37" give a match.
                // Otherwise the launch ID is empty and version and build are "unknown".
                boolean uniquePreviousLaunch = previousLaunchStartedAt > 0
                        && currentLaunchStartedAt > 0
                        && exit.getTimestamp() >= previousLaunchStartedAt
                        && exit.getTimestamp() < currentLaunchStartedAt
                        && !previousLaunchId.isEmpty()
                        && previousAppVersion.equals(appVersionLabel());
                String matchedLaunchID = uniquePreviousLaunch ? previousLaunchId : "";
                String matchConfidence = uniquePreviousLaunch ? "matched" : "unmatched";
                String matchReason = uniquePreviousLaunch
                        ? "unique_previous_launch_window"
                        : "no_unique_launch_window";
                // Strips the "+code" part, so "1.2.0+37" becomes "1.2.0", the same form as
                // app_version in other events.
                String appVersion = uniquePreviousLaunch ? previousAppVersion.split("\\+", 2)[0] : "unknown";
                String build = uniquePreviousLaunch ? previousAppBuild : "unknown";
                if (anr) {
                    appendCrashObservation("anr_observed", "anr", reason, matchedLaunchID,
                            exit.getTimestamp(), matchConfidence, matchReason, appVersion, build);
                } else {
                    appendCrashObservation("fatal_crash_observed", "fatal_crash", reason, matchedLaunchID,
                            exit.getTimestamp(), matchConfidence, matchReason, appVersion, build);
                }
            }
            // Written even when nothing new was found, in which case the stored value is
            // unchanged.
            prefs().edit().putLong(EXIT_RECORDED_UNTIL_KEY, newestRecorded).commit();
            // Logs that the exit read completed, tagged with the current launch and route.
            appendDiagnosticCheck();
        } catch (Throwable throwable) {
            Log.w(TAG, "ApplicationExitInfo read failed", throwable);
        }
    }

    /**
     * Names the platform reason codes. The caller acts only on crash, native crash and ANR; low
     * memory and all other reasons are skipped there.
     */
    private static String exitReasonName(int reason) {
        if (reason == ApplicationExitInfo.REASON_CRASH) return "REASON_CRASH";
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) return "REASON_CRASH_NATIVE";
        if (reason == ApplicationExitInfo.REASON_ANR) return "REASON_ANR";
        if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) return "REASON_LOW_MEMORY";
        return "OTHER";
    }

    private static synchronized void appendEvent(String type, String scopedLaunchId, String route) {
        appendEvent(type, scopedLaunchId, route, "");
    }

    /**
     * Fills in zero elapsed time and empty from-route and jitter type.
     */
    private static synchronized void appendEvent(String type, String scopedLaunchId, String route, String source) {
        appendEventDetails(type, scopedLaunchId, route, source, 0L, "", "");
    }

    /**
     * Builds one event with a fresh random event_id and appends it as a line. Nothing is written
     * when consent no longer allows collection, when the installation ID is empty (the ledger
     * never started) or when the launch ID is null.
     */
    private static synchronized void appendEventDetails(
            String type,
            String scopedLaunchId,
            String route,
            String source,
            long elapsedMs,
            String fromRoute,
            String jitterType
    ) {
        if (!consentAllowed() || installationId.isEmpty() || scopedLaunchId == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event_id", UUID.randomUUID().toString());
            event.put("installation_id", installationId);
            event.put("launch_id", scopedLaunchId);
            event.put("launch_seq", launchSequence);
            event.put("type", type);
            event.put("client_ts", System.currentTimeMillis());
            event.put("elapsed_ms", elapsedMs);
            event.put("platform", "android");
            // app_version holds versionName alone, and build holds versionCode as a string.
            event.put("app_version", appVersionName());
            event.put("build", String.valueOf(appVersionCode()));
            event.put("os_major", safe(Build.VERSION.RELEASE, 16));
            event.put("device_family", safe(Build.MODEL, 64));
            event.put("environment", loadConfig().getProperty("environment", "production"));
            event.put("last_route", route == null ? "" : route);
            // Optional fields are added only when they are non-empty.
            if (source != null && !source.isEmpty()) {
                event.put("source", source);
            }
            if (fromRoute != null && !fromRoute.isEmpty()) {
                event.put("from_route", fromRoute);
            }
            if (jitterType != null && !jitterType.isEmpty()) {
                event.put("jitter_type", jitterType);
            }
            byte[] line = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            File journal = journalFile();
            File parent = journal.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Trims first when the line would push the file past 64 KiB or 100 lines are already
            // stored. With 100 lines present, the trim keeps the newest 99, and this line makes
            // 100.
            if (journal.length() + line.length > MAX_JOURNAL_BYTES || countJournalEvents(journal) >= MAX_EVENTS) {
                trimJournal(journal, line.length);
            }
            // Opened in append mode, so existing lines stay.
            try (FileOutputStream output = new FileOutputStream(journal, true)) {
                output.write(line);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "append native observability event failed", throwable);
        }
    }

    /**
     * Same write path as appendEventDetails, for exit observations. launch_seq is the previous
     * launch's sequence only when a launch ID was matched, and 0 otherwise. observed_at holds the
     * platform exit time, while client_ts is the time of writing. A null launch ID is written as
     * empty instead of being refused.
     */
    private static synchronized void appendCrashObservation(
            String type,
            String crashType,
            String systemReason,
            String scopedLaunchId,
            long observedAt,
            String matchConfidence,
            String matchReason,
            String appVersion,
            String build
    ) {
        if (!consentAllowed() || installationId.isEmpty()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event_id", UUID.randomUUID().toString());
            event.put("installation_id", installationId);
            event.put("launch_id", scopedLaunchId == null ? "" : scopedLaunchId);
            event.put("launch_seq", scopedLaunchId != null && !scopedLaunchId.isEmpty() ? previousLaunchSequence : 0L);
            event.put("type", type);
            event.put("client_ts", System.currentTimeMillis());
            event.put("observed_at", observedAt);
            event.put("platform", "android");
            event.put("app_version", appVersion);
            event.put("build", build);
            event.put("os_major", safe(Build.VERSION.RELEASE, 16));
            event.put("device_family", safe(Build.MODEL, 64));
            event.put("environment", loadConfig().getProperty("environment", "production"));
            event.put("source", "android_exit_info");
            event.put("crash_type", crashType);
            event.put("system_reason", systemReason);
            event.put("match_confidence", matchConfidence);
            event.put("match_reason", matchReason);
            byte[] line = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            File journal = journalFile();
            File parent = journal.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (journal.length() + line.length > MAX_JOURNAL_BYTES || countJournalEvents(journal) >= MAX_EVENTS) {
                trimJournal(journal, line.length);
            }
            try (FileOutputStream output = new FileOutputStream(journal, true)) {
                output.write(line);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "append crash observation failed", throwable);
        }
    }

    /**
     * This keeps the newest non-empty lines that leave room for one more line of incomingBytes
     * within MAX_EVENTS and MAX_JOURNAL_BYTES, and drops the oldest. If reading or writing fails,
     * the whole journal is deleted.
     */
    private static void trimJournal(File journal, int incomingBytes) {
        try {
            String text = new String(readFile(journal), StandardCharsets.UTF_8);
            String[] lines = text.split("\\n");
            int start = lines.length;
            int kept = 0;
            long bytes = incomingBytes;
            // Walks back from the newest line. bytes starts at the incoming size and adds each
            // line plus its newline. With 200 incoming bytes and lines of 30000, 30000 and 10000
            // bytes (newest last), the totals are 10201, then 40202, then 70203 > 65536, so it
            // stops and keeps the two newest. kept < MAX_EVENTS - 1 leaves room for the new line.
            while (start > 0 && kept < MAX_EVENTS - 1) {
                String line = lines[start - 1];
                if (!line.isEmpty()) {
                    bytes += line.getBytes(StandardCharsets.UTF_8).length + 1L;
                    if (bytes > MAX_JOURNAL_BYTES) {
                        break;
                    }
                    kept++;
                }
                start--;
            }
            StringBuilder retained = new StringBuilder();
            for (int index = start; index < lines.length; index++) {
                if (!lines[index].isEmpty()) {
                    retained.append(lines[index]).append('\n');
                }
            }
            try (FileOutputStream output = new FileOutputStream(journal, false)) {
                output.write(retained.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            journal.delete();
        }
    }

    /**
     * Logs that the exit read completed, tagged with the current launch and route.
     */
    private static void appendDiagnosticCheck() {
        appendEvent("platform_diagnostic_checked", launchId, lastRoute, "android_exit_info");
    }

    /**
     * Counts non-empty lines. A read failure returns MAX_EVENTS, which makes the caller trim.
     */
    private static int countJournalEvents(File journal) {
        if (!journal.isFile() || journal.length() == 0) {
            return 0;
        }
        try {
            String text = new String(readFile(journal), StandardCharsets.UTF_8);
            int count = 0;
            for (String line : text.split("\\n")) {
                if (!line.isEmpty()) {
                    count++;
                }
            }
            return count;
        } catch (Throwable ignored) {
            return MAX_EVENTS;
        }
    }

    private static byte[] readFile(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return readStream(input);
        }
    }

    /**
     * Reads the whole stream into memory in 4 KiB chunks; readFile closes the file afterwards.
     */
    private static byte[] readStream(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Path of the journal under the app's internal files directory.
     */
    private static File journalFile() {
        return new File(appContext.getFilesDir(), "bellevo-observability/launch-journal.ndjson");
    }

    /**
     * Reads the properties asset again on every call. With no context, or if the read fails, the
     * result is empty properties, so every default applies (enabled false, environment
     * production).
     */
    private static Properties loadConfig() {
        Properties properties = new Properties();
        if (appContext == null) {
            return properties;
        }
        try (InputStream input = appContext.getAssets().open(CONFIG_ASSET)) {
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "load observability config failed", throwable);
        }
        return properties;
    }

    /**
     * Needs both an environment of exactly "stage" after trimming and auto_consent=true.
     */
    private static boolean stageAutoConsent(Properties config) {
        return "stage".equals(config.getProperty("environment", "").trim())
                && Boolean.parseBoolean(config.getProperty("auto_consent", "false"));
    }

    private static boolean allowWithoutConsent(Properties config) {
        return Boolean.parseBoolean(config.getProperty("allow_without_consent", "false"));
    }

    /**
     * Used only for CrashReport setup. Unlike collectionAllowed, it ignores allow_without_consent.
     */
    private static boolean explicitConsentAllowed(Properties config) {
        return "granted".equals(consentState()) || stageAutoConsent(config);
    }

    /**
     * The rule lives in LBObservabilityPolicy, which is given the consent state and both config
     * overrides.
     */
    private static boolean collectionAllowed(Properties config) {
        return LBObservabilityPolicy.collectionAllowed(
                consentState(),
                stageAutoConsent(config),
                allowWithoutConsent(config)
        );
    }

    /**
     * Loads the config again, so a changed asset or consent state takes effect on the next call.
     */
    private static boolean consentAllowed() {
        return collectionAllowed(loadConfig());
    }

    /**
     * Returns null before any start; consentState returns "unknown" in that case.
     */
    private static SharedPreferences prefs() {
        if (appContext == null) {
            return null;
        }
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String appVersionLabel() {
        return appVersionName() + "+" + appVersionCode();
    }

    /**
     * Pairs the request body with the IDs it contains, so that only those events are removed after
     * a successful upload.
     */
    private static final class UploadPayload {
        final byte[] body;
        final Set<String> eventIDs;

        UploadPayload(byte[] body, Set<String> eventIDs) {
            this.body = body;
            this.eventIDs = eventIDs;
        }
    }

    /**
     * Returns versionName, or "unknown" when it is null or the lookup fails.
     */
    private static String appVersionName() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            return packageInfo.versionName == null ? "unknown" : packageInfo.versionName;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Returns the long version code on API 28 and later and the legacy int field below that; 0 if
     * the lookup fails.
     */
    private static long appVersionCode() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * null becomes "". CR and LF become spaces; then the value is trimmed and cut to max chars.
     * With max 2, "  a\nb " becomes "a b" and then "a ".
     */
    private static String safe(String value, int max) {
        if (value == null) {
            return "";
        }
        String sanitized = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (sanitized.length() > max) {
            return sanitized.substring(0, max);
        }
        return sanitized;
    }
}
