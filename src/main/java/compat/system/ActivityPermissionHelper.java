/*
 * Static pass-throughs to Activity permission requests and rationale checks, plus a shared-element
 * ready callback; each call delegates directly to the framework with no checks of its own.
 */
package compat.system;

import android.app.Activity;
import android.app.SharedElementCallback;

public abstract class ActivityPermissionHelper {
    /**
     * listener must be an OnSharedElementsReadyListener or the cast throws ClassCastException.
     */
    public static void callSharedElementsReady(Object listener) {
        ((SharedElementCallback.OnSharedElementsReadyListener) listener).onSharedElementsReady();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
