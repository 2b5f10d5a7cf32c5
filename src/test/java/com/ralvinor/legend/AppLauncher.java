/*
 * Drives the app's activity chain by hand under Robolectric and prints what each screen shows. The
 * first loop fakes crashes: it lets the gate start the game but never creates the game activity.
 * The second loop follows each started intent, building the named activity by reflection. Live
 * activities are taken through their lifecycle and printed. The crash screen also gets five
 * seconds of main-looper time, and optionally a button tap. The run ends when no activity has been
 * started since the last one was handled.
 */
package com.ralvinor.legend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, and plays the phone: it taps the launcher icon,
 * creates each activity that the app starts and prints each screen shown.
 * mvn -q test -Dtest=AppLauncher [-Dlaunch.crashes=N] [-Dlaunch.tap=force|clear]
 * With launch.crashes=N the game first dies N times before it is up; with launch.tap the crash
 * screen's force-retry or clear-retry button is tapped once the screen is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        int crashes = Integer.getInteger("launch.crashes", 0);
        String tap = System.getProperty("launch.tap", "");
        // The started game activity is fetched and dropped, never created, so Mir2.onCreate never
        // calls markLaunchCompleted and each pass counts as a launch that died.
        for (int i = 1; i <= crashes; i++) {
            Robolectric.buildActivity(StartupGateActivity.class, launcherIntent()).create();
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("== launch " + i + ": " + next.getComponent().getShortClassName()
                    + " dies before it is up");
        }
        Intent next = launcherIntent();
        while (next != null) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activityClass(next), next).create();
            Activity activity = controller.get();
            // An activity that finished itself in onCreate is neither resumed nor printed, but any
            // intent it started is still picked up at the end of the pass.
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                printScreen(activity);
            }
            if (activity instanceof CrashReportActivity) {
                // Runs main-looper work the screen posted for up to five seconds, so the second
                // print shows the screen after that work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
                printScreen(activity);
                List<Button> buttons = buttons(activity.findViewById(android.R.id.content), new ArrayList<>());
                if (tap.equals("force") || tap.equals("clear")) {
                    // Buttons come back in tree order, and index 0 is force-retry and 1
                    // clear-retry, matching the click listener's cases; get throws if the screen
                    // holds fewer buttons.
                    Button button = buttons.get(tap.equals("force") ? 0 : 1);
                    // A tap still goes through when the button is not shown; the suffix only
                    // records that.
                    System.out.println("== tap: " + button.getText() + (button.isShown() ? "" : " (hidden)"));
                    button.performClick();
                }
            }
            // After a tap this is usually the activity the button started, which keeps the loop
            // going; null ends it.
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component's class must be on the test classpath; a missing one fails the run as
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printScreen(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        printViews(activity.findViewById(android.R.id.content));
    }

    private static void printViews(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text print nothing, and Buttons, being TextViews, print in
        // brackets.
        if (view instanceof ProgressBar) {
            System.out.println("   (spinner)");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String prefix = view instanceof Button ? "   [" : "   ";
            System.out.println(prefix + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static List<Button> buttons(View view, List<Button> found) {
        // Collects depth-first in child order, and does not descend into a Button.
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
