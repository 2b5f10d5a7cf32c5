/*
 * Tests the crash-loop path end to end on a local HTTP server, plus the detector's counting and
 * timestamp rules. startServer records each request body and always answers 200 with a fixed
 * tracking code. pointReportsAt rewrites the app's crash_report_url meta-data, which the reporter
 * reads at call time. launch creates only the gate and returns the intent it started. crashLoop
 * uses that to run three launches that never complete, then a fourth that the gate diverts.
 * readyScreen and the view helpers build the crash screen and inspect its visible text and
 * buttons.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The crash-loop report, the crash report screen, and the detector's rules. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request bodies received by the server, in arrival order.
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * Left null by tests that start no server; stopServer then has nothing to stop.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void pointReportsAt(int port) {
        // Changes the installed package's meta-data in place, so the next report is posted to this
        // port.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("crash_report_url", "http://127.0.0.1:" + port + "/crash-loop");
    }

    private void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crash-loop", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"tracking_code\": \"CR-TEST-1\"}".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body length, so the reporter reads the whole answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        pointReportsAt(server.getAddress().getPort());
    }

    /** Opens the gate and returns the activity that it starts. */
    private Intent launch() {
        Robolectric.buildActivity(StartupGateActivity.class).create();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Three launches that never come up, then the one that the gate intercepts. */
    private Intent crashLoop() {
        // The game intent is never turned into an activity, so no launch is marked completed and
        // the count keeps rising.
        for (int i = 0; i < 3; i++) {
            assertEquals(Mir2.class.getName(), launch().getComponent().getClassName());
        }
        return launch();
    }

    private void recordLaunches(int count) {
        for (int i = 0; i < count; i++) {
            StartupCrashDetector.recordLaunch(app);
        }
    }

    private CrashReportActivity readyScreen(String trackingCode) {
        Intent intent = new Intent(app, CrashReportActivity.class);
        // With null the extra is left out entirely, not stored as null, covering the screen with
        // no code.
        if (trackingCode != null) {
            intent.putExtra(CrashReportActivity.EXTRA_TRACKING_CODE, trackingCode);
        }
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        // Lets any work the screen posted within five seconds run before the test inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        return screen;
    }

    /**
     * Pre-order walk that includes the root itself.
     */
    private static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static boolean shows(CrashReportActivity screen, String text) {
        for (View view : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            // Text must match exactly, and isShown also requires every ancestor to be visible.
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 is the force-retry button and 1 the clear-retry button, in tree order.
     */
    private static View button(CrashReportActivity screen, int index) {
        List<View> buttons = new ArrayList<>();
        for (View view : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (view instanceof Button) {
                buttons.add(view);
            }
        }
        return buttons.get(index);
    }

    @Test
    public void crashLoopIsReportedAndShownWithTheTrackingCode() throws Exception {
        startServer();
        Intent screen = crashLoop();
        assertEquals(CrashReportActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("CR-TEST-1", screen.getStringExtra(CrashReportActivity.EXTRA_TRACKING_CODE));
        assertEquals(1, reports.size());
        JSONObject report = new JSONObject(reports.get(0));
        // After three launches that never completed, the count sent is 3, and env begins with the
        // same count and the app version.
        assertEquals(3, report.getInt("consecutive"));
        assertTrue(report.getString("env").startsWith("consecutive=3\nversion=1.3.0-135\n"));

        // A second call neither posts again nor returns a code.
        assertNull(StartupCrashDetector.reportCrashLoop(app));
        assertEquals(1, reports.size());
    }

    @Test
    public void withNoServerTheScreenOpensWithoutACode() throws Exception {
        // Binding port 0 and closing at once yields a local port with nothing listening, so the
        // report's connection fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        pointReportsAt(closed.getLocalPort());
        Intent screen = crashLoop();
        assertEquals(CrashReportActivity.class.getName(), screen.getComponent().getClassName());
        assertFalse(screen.hasExtra(CrashReportActivity.EXTRA_TRACKING_CODE));
    }

    @Test
    public void screenShowsTheCodeOnlyWhenOneCame() {
        assertTrue(shows(readyScreen("CR-TEST-1"), "CR-TEST-1"));
        CrashReportActivity withoutCode = readyScreen(null);
        // Without a code, the label text is hidden, yet the force-retry button is still visible.
        assertFalse(shows(withoutCode, "问题跟踪码"));
        assertTrue(button(withoutCode, 0).isShown());
    }

    @Test
    public void forceRetryLetsOneLaunchThroughTheGateToTheGame() {
        CrashReportActivity screen = readyScreen("CR-TEST-1");
        // Four recorded launches are enough for isCrashLoop to report a loop.
        recordLaunches(4);
        button(screen, 0).performClick();
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupGateActivity.class.getName(), gate.getComponent().getClassName());
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks out only the two flags, so other flags on the intent do not matter.
        assertEquals(newClearedTask, gate.getFlags() & newClearedTask);
        assertTrue(screen.isFinishing());
        // The forced launch reaches the game once; the allowance is then spent, and the detector
        // reports a loop again.
        assertEquals(Mir2.class.getName(), launch().getComponent().getClassName());
        assertTrue(StartupCrashDetector.isCrashLoop(app));
    }

    @Test
    public void clearRetryEmptiesTheDetectorState() {
        recordLaunches(4);
        // Started with no extra, so no tracking code is given.
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
        button(screen, 1).performClick();
        // Clear-retry removes every stored preference key, not just the counter.
        assertTrue(StartupCrashDetector.getPreferences(app).getAll().isEmpty());
        assertEquals(StartupGateActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countRisesOnlyOverLaunchesThatNeverCompleted() {
        SharedPreferences prefs = StartupCrashDetector.getPreferences(app);
        // recordLaunch stores the number of earlier uncompleted launches, so three calls leave 0,
        // then 1, then 2.
        for (int expected = 0; expected < 3; expected++) {
            StartupCrashDetector.recordLaunch(app);
            assertEquals(expected, prefs.getInt("consecutive_launch_crashes", -1));
        }
        // A completed launch resets the count, so the next recordLaunch stores 0.
        StartupCrashDetector.markLaunchCompleted(app);
        StartupCrashDetector.recordLaunch(app);
        assertEquals(0, prefs.getInt("consecutive_launch_crashes", -1));
    }

    @Test
    public void forceAllowOnceLetsExactlyOneLaunchThrough() {
        recordLaunches(4);
        assertTrue(StartupCrashDetector.isCrashLoop(app));
        StartupCrashDetector.forceAllowOnce(app);
        // The first check after forceAllowOnce consumes the allowance and the second sees the loop
        // again.
        assertFalse(StartupCrashDetector.isCrashLoop(app));
        assertTrue(StartupCrashDetector.isCrashLoop(app));
    }

    @Test
    public void timestampsKeepTheNewestTwentyAndDropCorruptParts() {
        SharedPreferences prefs = StartupCrashDetector.getPreferences(app);
        // From "1,x, 2," the unreadable "x" and the empty trailing part are dropped, " 2" is kept
        // as 2, and appending 3 gives "1,2,3".
        prefs.edit().putString("launch_timestamps", "1,x, 2,").apply();
        StartupCrashDetector.appendLaunchTimestamp(prefs, 3);
        assertEquals("1,2,3", prefs.getString("launch_timestamps", null));

        // Builds 20 entries, 0 to 19; appending 20 makes 21, so the oldest, 0, is dropped and 1 to
        // 20 remain.
        StringBuilder many = new StringBuilder("0");
        for (int i = 1; i < 20; i++) {
            many.append(',').append(i);
        }
        prefs.edit().putString("launch_timestamps", many.toString()).apply();
        StartupCrashDetector.appendLaunchTimestamp(prefs, 20);
        String[] kept = prefs.getString("launch_timestamps", null).split(",");
        assertEquals(20, kept.length);
        assertEquals("1", kept[0]);
        assertEquals("20", kept[19]);
    }
}
