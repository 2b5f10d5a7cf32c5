/*
 * Detects a launch crash loop with flags kept in SharedPreferences. recordLaunch marks each start
 * as incomplete and counts the previous start as a crash if it never reached markLaunchCompleted.
 * isCrashLoop compares that count with THRESHOLD. Callers run recordLaunch before isCrashLoop, and
 * markLaunchCompleted must run once startup succeeds, or the next launch counts as a crash.
 * reportCrashLoop sends a throttled report on a background executor, using collectEnvironmentInfo
 * and the capped list of launch times.
 */
package com.ralvinor.legend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.runtime.StartupCrashReporter;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StartupCrashDetector {

    private static final String PREF_FILE = "startup_crash_detector";
    private static final String KEY_CONSECUTIVE_CRASHES = "consecutive_launch_crashes";
    private static final String KEY_LAST_LAUNCH_COMPLETED = "last_launch_completed";
    private static final String KEY_LAUNCH_TIMESTAMPS = "launch_timestamps";
    private static final String KEY_LAST_CRASH_LOOP_REPORTED_AT = "last_crash_loop_reported_at";
    private static final String KEY_FORCE_ALLOW_ONCE = "force_allow_once";
    /**
     * Three crashed launches in a row leave a count of 3, so the fourth start is the first one
     * treated as a crash loop.
     */
    public static final int THRESHOLD = 3;
    /**
     * Only the 20 most recent launch times are kept in the comma-separated list.
     */
    private static final int MAX_TIMESTAMPS = 20;
    /**
     * Five minutes in milliseconds: 5*60*1000 = 300000, which fits in an int before it widens to
     * long.
     */
    private static final long REPORT_THROTTLE_MS = 5 * 60 * 1000;

    // Single-thread executor for reportCrashLoop work, created lazily on first use.
    public static volatile ExecutorService executor;

    /**
     * All state lives in one private preferences file opened through the application context, so
     * every caller's context reaches the same data.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static void recordLaunch(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            
            long now = System.currentTimeMillis();
            appendLaunchTimestamp(prefs, now);

            // A missing key defaults to true, so a fresh install starts with a count of 0 instead
            // of counting a crash.
            boolean lastCompleted = prefs.getBoolean(KEY_LAST_LAUNCH_COMPLETED, true);
            int consecutive = prefs.getInt(KEY_CONSECUTIVE_CRASHES, 0);

            // A completed launch resets the count, so only an unbroken run of crashes adds up.
            // Launches that crash, crash, complete, then crash leave a count of 1 at the next
            // start.
            if (lastCompleted) {
                consecutive = 0;
            } else {
                // Previous launch never reached markLaunchCompleted; count it as a crash.
                consecutive++;
            }

            // The flag is set false here, and only markLaunchCompleted sets it back to true.
            prefs.edit()
                    .putInt(KEY_CONSECUTIVE_CRASHES, consecutive)
                    .putBoolean(KEY_LAST_LAUNCH_COMPLETED, false)
                    .apply();
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "recordLaunch failed", e);
        }
    }

    /**
     * Parses the stored comma list, skips entries that do not parse, appends the new time and
     * keeps only the last MAX_TIMESTAMPS. With 20 stored, the 21st addition drops the oldest
     * entry.
     */
    public static void appendLaunchTimestamp(SharedPreferences prefs, long timestamp) {
        String existing = prefs.getString(KEY_LAUNCH_TIMESTAMPS, "");
        java.util.List<Long> timestamps = new java.util.ArrayList<>();
        if (existing != null && !existing.isEmpty()) {
            for (String part : existing.split(",")) {
                try {
                    timestamps.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException ignored) {
                    // Skip corrupt entries, keep the rest
                }
            }
        }

        timestamps.add(timestamp);

        java.util.List<Long> capped;
        if (timestamps.size() > MAX_TIMESTAMPS) {
            // subList is a view over the last 20 entries, and it is only read to build the string
            // below.
            capped = timestamps.subList(timestamps.size() - MAX_TIMESTAMPS, timestamps.size());
        } else {
            capped = timestamps;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < capped.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(capped.get(i));
        }
        prefs.edit().putString(KEY_LAUNCH_TIMESTAMPS, sb.toString()).apply();
    }

    /**
     * Does not reset the count itself; the next recordLaunch sees the true flag and zeroes it.
     */
    public static void markLaunchCompleted(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            prefs.edit()
                    .putBoolean(KEY_LAST_LAUNCH_COMPLETED, true)
                    .apply();
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "markLaunchCompleted failed", e);
        }
    }

    public static boolean isCrashLoop(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            
            // Check one-shot bypass set by forceAllowOnce. Consumed: if set,
            // clear it and allow launch regardless of consecutive crash count.
            if (prefs.getBoolean(KEY_FORCE_ALLOW_ONCE, false)) {
                prefs.edit().remove(KEY_FORCE_ALLOW_ONCE).apply();
                return false;
            }
            
            int consecutive = prefs.getInt(KEY_CONSECUTIVE_CRASHES, 0);
            // For example, three crashed launches in a row give 3, which meets THRESHOLD and
            // blocks the launch.
            return consecutive >= THRESHOLD;
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "isCrashLoop failed", e);
            // A preferences failure lets the launch continue rather than blocking it.
            return false;
        }
    }

    public static void clearStateForRetry(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            // Removes every key, including the timestamps, the report throttle time and any
            // pending force-allow flag, so the next recordLaunch behaves as on a fresh install.
            prefs.edit().clear().apply();
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "clearStateForRetry failed", e);
        }
    }

    public static void forceAllowOnce(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            // Leaves the crash count untouched. If the allowed launch also fails, the count keeps
            // rising and the following start is intercepted again.
            prefs.edit().putBoolean(KEY_FORCE_ALLOW_ONCE, true).apply();
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "forceAllowOnce failed", e);
        }
    }

    /**
     * Reports the crash loop in the background, waiting at most 6 seconds for the result.
     * Throttled to one report per REPORT_THROTTLE_MS; returns null when throttled or on failure.
     */
    public static String reportCrashLoop(Context context) {
        try {
            SharedPreferences prefs = getPreferences(context);
            long now = System.currentTimeMillis();
            // The default of 0 means the first report is never throttled. A report at time T
            // blocks further reports until T + 300000 ms.
            if (now - prefs.getLong(KEY_LAST_CRASH_LOOP_REPORTED_AT, 0L) < REPORT_THROTTLE_MS) {
                return null;
            }
            int consecutive = prefs.getInt(KEY_CONSECUTIVE_CRASHES, 0);
            // Environment info is gathered on the calling thread before the task is submitted.
            String envInfo = collectEnvironmentInfo(context, consecutive);
            // Double-checked lazy creation; the volatile field makes the new executor visible to
            // other threads once it has been assigned.
            if (executor == null) {
                synchronized (StartupCrashDetector.class) {
                    if (executor == null) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            Future<String> future = executor.submit(new StartupCrashReporter(context, consecutive, envInfo));
            String trackingCode;
            try {
                // The calling thread blocks for up to 6 seconds. On timeout, cancel(true)
                // interrupts the task if it is still running.
                trackingCode = future.get(6L, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                trackingCode = null;
            } catch (Exception e) {
                trackingCode = null;
            }
            // The report time is stored even when no tracking code came back, so a failed or
            // timed-out report also suppresses retries for five minutes.
            prefs.edit().putLong(KEY_LAST_CRASH_LOOP_REPORTED_AT, now).apply();
            return trackingCode;
        } catch (Exception e) {
            android.util.Log.e("StartupCrashDetector", "reportCrashLoop failed", e);
            return null;
        }
    }

    /**
     * Reads the full response body from an HttpURLConnection, or null if there is none.
     */
    public static String readResponseBody(HttpURLConnection conn) {
        try {
            java.io.InputStream inputStream = conn.getInputStream();
            if (inputStream == null) return null;
            // The \A delimiter matches only at the start of input, so one next() returns the whole
            // stream. An empty body makes hasNext false and gives null.
            java.util.Scanner scanner = new java.util.Scanner(inputStream, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces newline-separated key=value lines, starting with "consecutive=3" for a count of 3
     * and ending with the raw timestamp list. The version falls back to "unknown", and any other
     * exception becomes a single env_collect_failed line.
     */
    public static String collectEnvironmentInfo(Context context, int consecutive) {
        try {
            final String packageName = context.getPackageName();
            String versionName;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                versionName = "unknown";
            }
            SharedPreferences prefs = getPreferences(context);
            String timestamps = prefs.getString(KEY_LAUNCH_TIMESTAMPS, "");
            
            return "consecutive=" + consecutive
                    + "\nversion=" + versionName
                    + "\ndevice=" + android.os.Build.MODEL
                    + "\nandroid=" + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")"
                    + "\nisEmulator=" + isEmulator()
                    + "\nlaunch_timestamps=" + timestamps;
        } catch (Exception e) {
            return "env_collect_failed: " + e.getMessage();
        }
    }

    public static boolean isEmulator() {
        String fingerprint = android.os.Build.FINGERPRINT;
        // True if any listed Build check matches. These rules differ from
        // DeviceUtil.getDeviceClass, so the two can classify the same device differently.
        return fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            android.os.Build.MODEL.contains("google_sdk") ||
            android.os.Build.MODEL.contains("Emulator") ||
            android.os.Build.MODEL.contains("Android SDK built for x86") ||
            android.os.Build.MANUFACTURER.contains("Genymotion") ||
            (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic")) ||
            "google_sdk".equals(android.os.Build.PRODUCT);
    }

}
