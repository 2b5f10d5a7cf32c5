/*
 * Checks what crash reporting does before and after the game activity exists. Because Bugly and
 * the loaded native library last for the whole JVM, a_ must run before b_. Before the game is up,
 * setting a device ID posts nothing and a crash report carries no Lua stack. Once the game is up,
 * the application context is fixed, a cpp_ ID is applied at once and put back by delayed work, and
 * reports carry a Lua traceback.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import app.runtime.CrashExtraDataCallback;

/**
 * Crash reporting. Bugly and the engine's native library stay set up for the rest of the JVM, so
 * the tests run in name order: before the game is up, then once it is.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuglyConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Map<String, String> crashExtraData() {
        return new CrashExtraDataCallback().onCrashHandleStart(0, "java.lang.RuntimeException", "boom", "at Mir2");
    }

    @Test
    public void a_beforeTheGameIsUp() {
        BuglyConfig.setBuglyDeviceIdFromCpp("abc");
        // An idle main looper shows that no delayed device-ID task was queued while Bugly was not
        // started.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(crashExtraData().containsKey("lua_stack"));
    }

    @Test
    public void b_onceTheGameIsUp() {
        Robolectric.buildActivity(Mir2.class).setup();
        // The stored context is the Application rather than the activity, and a second initBugly
        // call does not replace it.
        assertSame(app, BuglyConfig.appContext);
        BuglyConfig.initBugly(Robolectric.buildActivity(Mir2.class).get(), 2000);
        assertSame(app, BuglyConfig.appContext);

        BuglyConfig.setBuglyDeviceIdFromCpp("");
        // An empty ID must not produce the bare "cpp_" prefix.
        assertNotEquals("cpp_", CrashReport.getDeviceID(app));
        BuglyConfig.setBuglyDeviceIdFromCpp("abc");
        assertEquals("cpp_abc", CrashReport.getDeviceID(app));
        // Overwrites both IDs so the next steps can show the delayed task restoring them.
        CrashReport.setDeviceId(app, "changed");
        CrashReport.setUserId("changed");
        // One second covers the delayed TaskRunnable, which sets both IDs back to cpp_abc.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("cpp_abc", CrashReport.getDeviceID(app));
        assertEquals("cpp_abc", CrashReport.getUserId());

        // With the native library now loaded, the callback returns a real Lua traceback.
        assertTrue(crashExtraData().get("lua_stack").startsWith("stack traceback:"));
    }
}
