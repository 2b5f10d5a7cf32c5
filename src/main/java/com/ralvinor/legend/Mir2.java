package com.ralvinor.legend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

import compat.system.ActivityPermissionHelper;
import util.map.ReceiverPermissionHelper;

/**
 * The game activity that StartupGateActivity opens. Once the engine is up it starts crash
 * reporting and marks the launch completed for StartupCrashDetector.
 */
public class Mir2 extends Cocos2dxActivity {
    private static final int REQUEST_RECORD_AUDIO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BuglyConfig.initBugly(this);
        StartupCrashDetector.markLaunchCompleted(this);
    }

    public static boolean hasRecordAudioPermission() {
        Context context = getContext();
        return context != null && ReceiverPermissionHelper.checkPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for RECORD_AUDIO from the running activity; false when there is none to ask from.
     */
    public static boolean checkAndRequestRecordAudioPermission() {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return false;
        }
        ActivityPermissionHelper.requestPermissions((Activity) context,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        return true;
    }

    public static void showToast(final String text, final float seconds) {
        final Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, seconds > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
