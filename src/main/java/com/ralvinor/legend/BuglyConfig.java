/*
 * Sets up the Bugly crash reporter once per process and offers static helpers that add user data,
 * device IDs, user IDs and test crashes to later reports. initBugly must run first because it sets
 * appContext; putUserData, setBuglyDeviceIdFromCpp and setDeviceModel check that field and do
 * nothing while it is null. The initialized flag is set before any setup work, so a first attempt
 * that fails is never retried by later calls. Most helpers catch and print exceptions rather than
 * passing them to the caller.
 */
package com.ralvinor.legend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import app.runtime.CrashExtraDataCallback;
import app.runtime.TaskRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public class BuglyConfig {
    public static Context appContext = null;
    /**
     * compareAndSet on this flag lets only the first of any repeated or concurrent initBugly calls
     * do the setup.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void initBugly(Context context) {
        // Uses a report delay of 10000 ms.
        initBugly(context, 10000);
    }

    public static void initBugly(Context context, int reportDelayMs) {
        // The flag flips before the try block, so if setup throws, initialized stays true and
        // later calls return at once.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        try {
            appContext = context.getApplicationContext();
            CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
            userStrategy.setAppReportDelay(reportDelayMs);
            String deviceModel = Build.MODEL;
            if (deviceModel != null && !deviceModel.isEmpty()) {
                userStrategy.setDeviceModel(deviceModel);
            }
            try {
                // If the package lookup throws, the error is logged and the strategy's app version
                // is simply left unset.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                    userStrategy.setAppVersion(packageInfo.versionName);
                }
            } catch (Exception e) {
                Log.e("BuglyConfig", "Failed to get app version: " + e.getMessage());
            }
            userStrategy.setCrashHandleCallback(new CrashExtraDataCallback());
            // The strategy is passed in here, so every setter on it must run before this call; the
            // false argument is the library's debug-mode flag.
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, userStrategy);
            try {
                // appContext comes from getApplicationContext and is checked before use, while the
                // two puts after this block use the caller's context directly.
                if (appContext != null) {
                    CrashReport.putUserData(appContext, "device_model", Build.MODEL);
                    CrashReport.putUserData(appContext, "android_version", Build.VERSION.RELEASE);
                    CrashReport.putUserData(appContext, "sdk_version", String.valueOf(Build.VERSION.SDK_INT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CrashReport.putUserData(context, "app_type", "legend_legacy");
            CrashReport.putUserData(context, "engine", "cocos2d-x");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLuaCallStack() {
        return getLuaCallStackNative();
    }

    /**
     * Implemented in native code; getLuaCallStack only forwards to it.
     */
    private static native String getLuaCallStackNative();

    public static void putUserData(String key, String value) {
        try {
            if (appContext != null) {
                CrashReport.putUserData(appContext, key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before initBugly or for a null or empty ID; otherwise the ID gets a cpp_
     * prefix, so abc becomes cpp_abc for both the device ID and the user ID.
     */
    public static void setBuglyDeviceIdFromCpp(String deviceId) {
        try {
            if (appContext == null || deviceId == null || deviceId.isEmpty()) {
                return;
            }
            String cppDeviceId = "cpp_" + deviceId;
            CrashReport.setDeviceId(appContext, cppDeviceId);
            CrashReport.setUserId(cppDeviceId);
            CrashReport.putUserData(appContext, "device_id_source", "cpp_generated");
            CrashReport.putUserData(appContext, "device_id_timestamp", String.valueOf(System.currentTimeMillis()));
            // The TaskRunnable gets the raw ID without the prefix and runs on the main thread
            // after 1000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(deviceId, 0), 1000L);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BuglyConfig", "Failed to set device ID from C++: " + e.getMessage());
        }
    }

    public static String getCurrentDeviceId() {
        // Returns a fixed message, never an actual ID.
        return "Device ID is generated and managed by C++ DeviceInfoCollector";
    }

    public static void setDeviceModel(String deviceModel) {
        try {
            if (appContext != null && deviceModel != null && !deviceModel.isEmpty()) {
                CrashReport.setDeviceModel(appContext, deviceModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void testCrash() {
        try {
            CrashReport.testJavaCrash();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void testNativeCrash() {
        try {
            CrashReport.testNativeCrash();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserId(String userId) {
        try {
            // Unlike the other setters, this one does not check appContext first.
            CrashReport.setUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserTag(String userTag) {
        try {
            // putUserData already catches its own exceptions and skips the call while appContext
            // is null.
            putUserData("user_tag", userTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
