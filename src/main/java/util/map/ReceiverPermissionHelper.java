package util.map;

import android.content.Context;
import android.os.Process;

/**
 * Permission checks for this process, and the permission that guards not-exported dynamic
 * receivers.
 */
public abstract class ReceiverPermissionHelper {
    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * The signature-level permission that the manifest declares for receivers that are not
     * exported.
     */
    public static String getReceiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
