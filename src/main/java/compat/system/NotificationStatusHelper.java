/*
 * Static pass-throughs to NotificationManager for the notifications-enabled flag and the
 * importance level.
 */
package compat.system;

import android.app.NotificationManager;

public abstract class NotificationStatusHelper {
    public static boolean areNotificationsEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }

    public static int getImportance(NotificationManager manager) {
        return manager.getImportance();
    }
}
