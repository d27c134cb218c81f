/*
 * Builds and posts, or removes, a single ongoing notification under a fixed ID, so each post
 * replaces the one before.
 */
package kr.co.syterex.unireader.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * One notification that shows the reader's state; each state replaces the last.
 */
public class UniReaderNotification
{
    /**
     * Using the same ID in notify and cancel lets a new state replace the old one and lets cancel
     * remove it.
     */
    private static final int NOTIFICATION_ID = 0x5552;
    private static final String CHANNEL_ID = "UniReader";

    public static void sendNotification(Context context, int smallIcon, Bitmap largeIcon, String title, String text, PendingIntent contentIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8 and later do not show notifications without a channel; creating a channel that
        // already exists does not change its importance, so it can be created on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "UniReader", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        // The large icon and tap action are optional; null skips them.
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
