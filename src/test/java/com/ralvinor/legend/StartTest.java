/*
 * Checks with Robolectric that StartupGateActivity, opened from a view link, starts Mir2 with the
 * link's action, data and server extra. It then checks that once Mir2 is set up and a launch is
 * recorded, the stored crash count reads zero.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void gateOpensTheGameWhichCompletesTheLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("legend://server/7")).putExtra("server", 7);

        Robolectric.buildActivity(StartupGateActivity.class, launch).create();
        // The gate has to start an activity while it is created; if it starts none, this returns
        // null and the next line fails.
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(Mir2.class.getName(), game.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals(launch.getData(), game.getData());
        assertEquals(7, game.getIntExtra("server", 0));

        Robolectric.buildActivity(Mir2.class, game).setup();
        StartupCrashDetector.recordLaunch(app);
        // The -1 default tells a missing key apart from a stored zero, so this fails if the count
        // was never written.
        assertEquals(0, StartupCrashDetector.getPreferences(app).getInt("consecutive_launch_crashes", -1));
    }
}
