/*
 * Lets the tests see the module from outside: the journal file as one JSON object per line, the
 * shipped settings, a context with other settings, and a process death imitated by waiting for the
 * module's named threads and resetting its non-final static fields. That imitation holds only
 * while all per-launch state of LBObservability lives in such fields and its threads keep these
 * names.
 */
package com.bellevo.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests and the example share: the journal, the shipped settings, the module's threads. */
final class LBTestSupport {
    private LBTestSupport() {
    }

    static File journalFile() {
        // The journal's fixed place under the app's files directory; an absent file reads as an
        // empty journal.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "bellevo-observability/launch-journal.ndjson");
    }

    static List<JSONObject> journal() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        if (journalFile().isFile()) {
            for (String line : Files.readAllLines(journalFile().toPath())) {
                // Each line must be one JSON object; a malformed line throws and fails the calling
                // test.
                events.add(new JSONObject(line));
            }
        }
        return events;
    }

    static List<JSONObject> events(String type) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : journal()) {
            if (type.equals(event.getString("type"))) {
                events.add(event);
            }
        }
        return events;
    }

    static Properties shippedSettings() throws Exception {
        Properties settings = new Properties();
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("lb-observability.properties")) {
            settings.load(input);
        }
        return settings;
    }

    /** The app's context with another settings asset in place of the shipped one. */
    static Context withSettings(String settings) throws Exception {
        File zip = File.createTempFile("lb-settings", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("assets/lb-observability.properties"));
            output.write(settings.getBytes(StandardCharsets.UTF_8));
        }
        // A fresh AssetManager is given only the zip through the hidden addAssetPath, so
        // lb-observability.properties is read from the zip.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps the swapped assets in place if the module
                // moves to the application context.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** Waits for the module's upload and exit-reason threads; interrupt stops an exit-reason read first. */
    static void awaitWorkers(boolean interrupt) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Threads are found by name among those alive at this moment; one not yet started is
            // not waited for.
            if (name.equals("LB-Observability-Upload") || name.equals("LB-Observability-ExitInfo")) {
                if (interrupt && name.endsWith("ExitInfo")) {
                    thread.interrupt();
                }
                // Each join is capped at 10 s, so a stuck worker lets later checks fail instead of
                // hanging the run.
                thread.join(10_000L);
            }
        }
    }

    /** Drops the module's static state, as the end of the app's process does. */
    static void endProcess() throws Exception {
        awaitWorkers(true);
        for (Field field : LBObservability.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // A String resets to an empty string, a boolean to false, a long to 0 and other
                // references to null; any other primitive type would make set throw.
                field.set(null, type == String.class ? "" : type == boolean.class ? false : type == long.class ? 0L : null);
            }
        }
    }

    /** A new launch of the app: a new process whose Application starts the module. */
    static void relaunch() throws Exception {
        endProcess();
        // Calling onCreate again on the same Application runs LBApplication's start with the
        // module's state cleared.
        RuntimeEnvironment.getApplication().onCreate();
    }
}
