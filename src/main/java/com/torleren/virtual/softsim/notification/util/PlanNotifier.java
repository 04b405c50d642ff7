/*
 * Builds and posts the plan-enabled notification. The constructor stores the notification manager
 * and context in static fields, so every instance uses the ones from the latest construction.
 * notifyPlanEnabled composes the title and message, wraps an order-detail deep link in a
 * PendingIntent, and posts through buildNotification and postNotification under id 1, which
 * cancelNotification(1) removes.
 */
package com.torleren.virtual.softsim.notification.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.torleren.virtual.softsim.notification.AppResources;
import com.torleren.virtual.softsim.notification.StringRes;

public class PlanNotifier {

    private static NotificationManager notificationManager;

    private static Context context;

    /**
     * Must run before any other method, since all of them use the static fields it sets.
     */
    public PlanNotifier(Context context) {
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PlanNotifier.context = context;
    }

    private Notification buildNotification(String eventType, String title, String message,
                                           PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            // The title is prefixed with the app-name resource and a separator resource; an empty
            // title leaves no title set.
            builder.setContentTitle(context.getString(StringRes.roaming_app_name) + context.getString(StringRes.semicolon) + title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        applyDefaults(builder);

        // Only PLAN_ENABLED makes the notification ongoing, alerting once and not cancelled on
        // tap, so reposting under the same id updates it without a new sound or vibration.
        switch (eventType) {
            case "PLAN_ENABLED":
                builder.setOngoing(true);
                builder.setOnlyAlertOnce(true);
                builder.setAutoCancel(false);
                break;
            default:
                break;
        }

        return builder.build();
    }

    private void postNotification(int notificationId, Notification notification) {
        notificationManager.notify(notificationId, notification);
    }

    private NotificationCompat.Builder applyDefaults(NotificationCompat.Builder builder) {
        // Every notification built here gets this icon, high priority and the default sound and
        // vibration.
        builder.setSmallIcon(AppResources.notification_icon);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        return builder;
    }

    public void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    public void notifyPlanEnabled(String timeLeftText, boolean isInServiceArea, String locationName, int orderId) {

        String title = "";
        if (!TextUtils.isEmpty(locationName)) {
            title += locationName;
        }
        // The title is the location name, if any, followed by the suffix resource.
        title += context.getString(StringRes.plan_enabled_notify_title_suffix);

        String message = "";
        // A null timeLeftText throws here, because StringBuilder rejects null.
        StringBuilder sb = new StringBuilder(timeLeftText);
        // Example: outside the service area, the text is timeLeftText followed directly by the
        // not-in-service-area resource.
        if (!isInServiceArea) {
            sb.append(context.getString(StringRes.not_in_service_area));
        }
        message = sb.toString();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("redtearoaming://orders/detail?orderId=" + orderId));
        // Intents with different data URIs count as different for PendingIntent matching, so each
        // order id gets its own PendingIntent, and FLAG_UPDATE_CURRENT reuses an existing one for
        // the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The fixed id 1 means a new call replaces the shown plan notification instead of adding
        // another.
        postNotification(1, buildNotification("PLAN_ENABLED", title, message, pendingIntent));
    }
}
