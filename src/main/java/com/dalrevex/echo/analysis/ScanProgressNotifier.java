/*
 * Posts, updates and removes one scan-progress notification. Every call uses the same fixed ID and
 * channel, so each show replaces the previous notification instead of stacking. show does nothing
 * when the context is null, when notification permission is missing on Android 13 and later, or
 * when no notification manager is available. finish reuses show with a full bar, and cancel
 * removes the notification by the same ID.
 */
package com.dalrevex.echo.analysis;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ScanProgressNotifier {
    private static final String CHANNEL_ID = "echo_deep_scan";
    /**
     * Shared by show and cancel; cancel finds the notification through this ID.
     */
    private static final int NOTIFICATION_ID = 375;

    private ScanProgressNotifier() {}

    /**
     * The notification is ongoing only while completed is below total, so a finished notification,
     * or one with total 0, can be dismissed. A bar appears only for a positive total, with
     * completed clamped into 0..total.
     */
    public static void show(Context context, String title, String text, int completed, int total) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Re-creating an existing channel does not change its importance, so this setup can repeat
        // on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Echo Deep Scan",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Progress for full-coverage local recall scans");
            nm.createNotificationChannel(channel);
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);

        String safeText = text == null ? "Scanning local memories" : text;
        // setOnlyAlertOnce keeps frequent progress updates from re-alerting the user after the
        // first post.
        builder
                .setContentTitle(title == null ? "Echo Deep Scan" : title)
                .setContentText(safeText)
                .setStyle(new Notification.BigTextStyle().bigText(safeText))
                .setSmallIcon(android.R.drawable.ic_menu_search)
                .setOngoing(total > 0 && completed < total)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (total > 0) {
            builder.setProgress(total, Math.max(0, Math.min(completed, total)), false);
        }

        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Progress 1 of 1 shows a full bar and makes the notification dismissible.
     */
    public static void finish(Context context, String text) {
        show(context, "Echo Deep Scan", text == null ? "Deep Scan finished" : text, 1, 1);
    }

    public static void cancel(Context context) {
        if (context == null) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }
}
