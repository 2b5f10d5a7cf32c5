package compat.system;

import android.app.Activity;
import android.app.SharedElementCallback;

/**
 * Thin static wrappers over Activity and SharedElementCallback calls.
 */
public abstract class ActivityPermissionHelper {
    /**
     * obj must be an OnSharedElementsReadyListener or the cast throws ClassCastException.
     */
    public static void callSharedElementsReady(Object obj) {
        ((SharedElementCallback.OnSharedElementsReadyListener) obj).onSharedElementsReady();
    }

    public static void requestPermissions(Activity activity, String[] strArr, int i) {
        activity.requestPermissions(strArr, i);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String str) {
        return activity.shouldShowRequestPermissionRationale(str);
    }
}
