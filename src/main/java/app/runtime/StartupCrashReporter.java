/*
 * Sends one crash-loop report and turns the server's answer into a tracking code. It is a
 * Callable, so the caller can run it on another thread and bound how long it waits. Construction
 * only stores the context, the crash count and the environment text; all network work happens in
 * call(). Connection errors and unparsable JSON leave call() as exceptions, while a non-200 status
 * or a missing or empty code yields null.
 */
package app.runtime;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralvinor.legend.StartupCrashDetector;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Posts a crash-loop report to the crash-report server named by the application's meta-data
 * "crash_report_url" and returns the tracking code that it answers, or null.
 */
public final class StartupCrashReporter implements Callable<String> {
    /**
     * Connect and read time-outs together stay within StartupCrashDetector's 6 second wait.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;
    private final Context context;
    private final int consecutive;
    private final String envInfo;

    public StartupCrashReporter(Context context, int consecutive, String envInfo) {
        this.context = context;
        this.consecutive = consecutive;
        this.envInfo = envInfo;
    }

    @Override
    public String call() throws Exception {
        // The URL is looked up on every call, so a change to the meta-data made before the call is
        // the one used.
        String url = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("crash_report_url");
        // The body is a two-field JSON object such as {"consecutive":3,"env":"..."}, encoded as
        // UTF-8 to match the charset named in the Content-Type header.
        byte[] body = new JSONObject()
                .put("consecutive", consecutive)
                .put("env", envInfo)
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream completes the request body before the status code is read below.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String response = StartupCrashDetector.readResponseBody(conn);
            // A null body and an answer without tracking_code both become the empty string, which
            // the next line turns into null, so callers only ever get a non-empty code or null.
            String code = response == null ? "" : new JSONObject(response).optString("tracking_code");
            return code.isEmpty() ? null : code;
        } finally {
            // Runs on every exit, including the early null return and thrown exceptions, so the
            // connection is released in each case.
            conn.disconnect();
        }
    }
}
