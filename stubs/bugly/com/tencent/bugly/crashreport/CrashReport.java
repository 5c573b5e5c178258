/*
 * Unlike Bugly, initCrashReport starts no crash capture here; LBObservabilityTest matches these
 * log lines by their start and content, so their wording is part of what it checks.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for Tencent Bugly's CrashReport, not the SDK. The served Bugly releases lack
 * setPersonalInfoCollectEnable(boolean), and Bugly's servers can't be reached here. It holds only
 * the members the app calls, logs each call and what it was handed under the tag "CrashReport",
 * and sends nothing.
 */
public final class CrashReport {
    private static final String TAG = "CrashReport";

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i(TAG, "initCrashReport app_id=" + appId + " debug=" + debug + " device_id=" + strategy.deviceId
                + " app_version=" + strategy.appVersion + " channel=" + strategy.appChannel
                + " upload_process=" + strategy.uploadProcess);
    }

    public static void setPersonalInfoCollectEnable(boolean enable) {
        Log.i(TAG, "setPersonalInfoCollectEnable " + enable);
    }

    public static void setDeviceModel(Context context, String model) {
        Log.i(TAG, "setDeviceModel " + model);
    }

    public static void putUserData(Context context, String key, String value) {
        Log.i(TAG, "putUserData " + key + "=" + value);
    }

    public static class UserStrategy {
        private String deviceId;
        private String appVersion;
        private String appChannel;
        private boolean uploadProcess;

        public UserStrategy(Context context) {
        }

        public void setDeviceID(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }
    }
}
