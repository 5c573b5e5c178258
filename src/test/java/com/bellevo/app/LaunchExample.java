/*
 * Prints rather than asserts: the consent state and journal before and after acceptance, the
 * answer of each startup and jitter call, then an upload to a CollectorStub at the shipped
 * endpoint and the journal it leaves.
 */
package com.bellevo.app;

import static com.bellevo.app.LBTestSupport.awaitWorkers;
import static com.bellevo.app.LBTestSupport.journal;
import static com.bellevo.app.LBTestSupport.shippedSettings;

import com.bellevo.collector.CollectorStub;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app launched from its manifest (its Application has started the module), then its screens
 * in order. Run with: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        // Sends log output, including the CrashReport lines, to standard output alongside the
        // prints.
        ShadowLog.stream = System.out;
        System.out.println("consent: " + LBObservability.consentState());
        printJournal("journal before consent");

        LBObservability.acceptPrivacyPolicy();
        System.out.println("consent: " + LBObservability.consentState());
        LBObservability.markStartupUIShown();
        LBObservability.setRoute("pages/home/index?tab=new");
        LBObservability.markFirstViewReady("pages/home/index?from=splash");
        System.out.println("jitter recorded: " + LBObservability.recordPageJitter("long_frame", "pages/home/index", "pages/detail/index", 48));
        // An empty jitter type is refused, so this prints false.
        System.out.println("jitter with an empty field recorded: " + LBObservability.recordPageJitter("", "pages/home/index", "pages/detail/index", 48));
        System.out.println("verification build: " + LBObservability.verificationBuildStatus());
        System.out.println("waiting for the exit-reason read (3 s after the first view)...");
        // Waits without interrupting, so this blocks until the exit-reason read has run and
        // written its result.
        awaitWorkers(false);
        printJournal("journal");

        Properties settings = shippedSettings();
        CollectorStub collector = new CollectorStub(settings.getProperty("endpoint"), settings.getProperty("app_key"));
        try {
            // True only when an upload thread is started; the await below lets it finish before
            // the collector is read.
            System.out.println("upload started: " + LBObservability.flushIfIdle());
            awaitWorkers(false);
            System.out.println("collector at " + settings.getProperty("endpoint") + " kept " + collector.events().size() + " events:");
            for (JSONObject event : collector.events()) {
                // event_id is the key the collector deduplicates on, so each printed id is
                // distinct.
                System.out.println("  " + event.getString("type") + " " + event.getString("event_id"));
            }
        } finally {
            collector.stop();
        }
        // After a successful upload the journal file is gone, so this prints (none).
        printJournal("journal after upload");
    }

    private static void printJournal(String title) throws Exception {
        List<JSONObject> events = journal();
        System.out.println(title + ":" + (events.isEmpty() ? " (none)" : ""));
        for (JSONObject event : events) {
            System.out.println("  " + event);
        }
    }
}
