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
        // Bit 4 with no permission given takes the second branch; otherwise only bit 1 of flags is
        // passed to the platform.
        if ((flags & 4) == 0 || broadcastPermission != null) {
            return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & 1);
        }
        // Uses the permission from ReceiverPermissionHelper.getReceiverPermission and calls the
        // overload that has no flags.
        return context.registerReceiver(receiver, filter, ReceiverPermissionHelper.getReceiverPermission(context), scheduler);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
