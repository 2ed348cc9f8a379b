/*
 * Creates the app's one notification channel and decides whether posts may be shown. Below API 33
 * there is no runtime permission, so only the system switch counts; from API 33 the
 * POST_NOTIFICATIONS grant is needed as well. request asks for the missing permission under
 * PERMISSION_REQUEST, or opens the app's notification settings when the permission is held but
 * notifications are off.
 */
package edu.zenrario.banxue;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Android's side of the online notifications: the channel and the permission to post. */
final class NotificationAccess {
    static final int PERMISSION_REQUEST = 43;

    private NotificationAccess() {}

    static void createChannels(Context context) {
        // Android accepts a repeated create for an existing channel id, so calling this more than
        // once still leaves one channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("campus_messages", "校园通知", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static boolean permitted(Context context) {
        return Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean allowed(Context context) {
        return permitted(context) && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void request(Activity activity) {
        // When notifications are both permitted and enabled, request does nothing.
        if (!permitted(activity)) activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        else if (!allowed(activity)) openSettings(activity);
    }

    static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
}
