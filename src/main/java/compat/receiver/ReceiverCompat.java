/*
 * Static wrappers over Context for registering broadcast receivers with filtered flags and for
 * starting foreground services.
 */
package compat.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import util.map.ReceiverPermissionHelper;

public abstract class ReceiverCompat {
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // RECEIVER_NOT_EXPORTED with no permission given takes the second branch; otherwise only
        // RECEIVER_VISIBLE_TO_INSTANT_APPS of flags is passed to the platform.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) == 0 || broadcastPermission != null) {
            return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }
        // This overload passes no flags and uses a permission that ReceiverPermissionHelper looks
        // up for the context.
        return context.registerReceiver(receiver, filter, ReceiverPermissionHelper.getReceiverPermission(context), scheduler);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Calls Context.startForegroundService directly and returns its result unchanged.
        return context.startForegroundService(intent);
    }
}
