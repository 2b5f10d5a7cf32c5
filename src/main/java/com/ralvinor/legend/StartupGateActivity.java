/*
 * Gates entry to the game activity. Each start is recorded, a detected crash loop diverts to
 * CrashReportActivity, and otherwise the incoming intent is forwarded to Mir2. In every case the
 * gate finishes itself.
 */
package com.ralvinor.legend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StartupGateActivity extends Activity {

    private static final String TAG = "StartupGateActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // recordLaunch must run before isCrashLoop so that an unfinished previous launch is
        // already counted.
        StartupCrashDetector.recordLaunch(this);

        if (StartupCrashDetector.isCrashLoop(this)) {
            handleCrashLoop();
            return;
        }

        launchGame();
    }

    private void handleCrashLoop() {
        Log.w(TAG, "handleCrashLoop: crash loop detected, intercepting");
 
        // Initialize Bugly before reporting the crash loop.
        BuglyConfig.initBugly(this, 2000);
 
        // This blocks onCreate for up to 6 seconds while the report is sent.
        String trackingCode = StartupCrashDetector.reportCrashLoop(this);

        Intent intent = new Intent(this, CrashReportActivity.class);
        // The tracking code is passed on only when it is non-empty, so a throttled or failed
        // report opens the screen without the extra.
        if (trackingCode != null && !trackingCode.isEmpty()) {
            intent.putExtra("tracking_code", trackingCode);
        }
        startActivity(intent);
        finish();
    }

    private void launchGame() {
        Intent intent = new Intent(this, Mir2.class);
        if (getIntent() != null) {
            // Extras, data URI and action are copied so Mir2 sees the same request that started
            // the gate.
            intent.putExtras(getIntent());
            intent.setData(getIntent().getData());
            intent.setAction(getIntent().getAction());
        }
        startActivity(intent);
        finish();
        // Zero animations make the hand-off to Mir2 look like a single screen.
        overridePendingTransition(0, 0);
    }
}
