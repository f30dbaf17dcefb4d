/*
 * Turns Firebase data broadcasts into system notifications for two subscription types: incoming
 * messages and message-sending errors. onReceive sets the app and notificationManager fields
 * before either notify method runs, and both depend on them. Each notification keeps an unread
 * counter in the app-wide preferences, keyed by project or phone id, and carries a delete intent
 * naming that key so NotificationDeletedReceiver can reset the counter when the user dismisses it.
 * Below API 26, sound, vibration and lights come from per-user preferences through
 * setNotificationAlerts; from API 26 the channels decide.
 */
package com.velvivex.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;

public class FirebaseMessagingReceiver extends BroadcastReceiver {
    /**
     * Ids are paired with a tag when posting: send errors use the phone id, incoming summaries the
     * project id and incoming children the message url. Each tag and id pair replaces its own
     * earlier notification.
     */
    public static final int INCOMING_MESSAGE_NOTIFICATION_ID = 1;
    public static final int SEND_ERROR_NOTIFICATION_ID = 2;
    public static final int INCOMING_MESSAGE_GROUP_NOTIFICATION_ID = 3;

    private App app;
    private NotificationManager notificationManager;

    /**
     * More than one project in the current user's settings means titles get a "<project name> - "
     * prefix. Without a user there is no prefix.
     */
    private boolean hasMultipleProjects() {
        SharedPreferences userSettings = app.getUserSettings();
        // With no current user, or no saved project set, this gives false.
        Set<String> projectIds = userSettings == null ? null : userSettings.getStringSet("notification_projects", null);
        return projectIds != null && projectIds.size() > 1;
    }

    /**
     * Copies the known payload fields out of the Bundle once. get reads any other string extra,
     * and gives null when the extra is absent.
     */
    class NotificationData {
        public Bundle bundle;
        public long sentTime;
        public String messageId;
        public String url;
        public String body;
        public String title;
        public String subscriptionType;
        public String projectName;
        public String projectId;

        public NotificationData(Bundle bundle) {
            // A missing send time becomes 0, which is then used as the notification's timestamp.
            sentTime = bundle.getLong("google.sent_time", 0);
            messageId = bundle.getString("google.message_id", null);
            url = bundle.getString("url", null);
            body = bundle.getString("gcm.notification.body", null);
            title = bundle.getString("gcm.notification.title", null);
            subscriptionType = bundle.getString("subscription_type", null);
            projectName = bundle.getString("project_name", null);
            projectId = bundle.getString("project_id", null);
            this.bundle = bundle;
        }

        public String get(String field) {
            return bundle.getString(field, null);
        }
    }

    /**
     * Posts or replaces one notification per phone id, titled with a running count of unseen
     * errors for that phone.
     */
    private void notifySendError(NotificationData data) {
        SharedPreferences settings = app.getSettings();
        String phoneId = data.get("phone_id");

        String title = data.title;
        if (hasMultipleProjects()) {
            title = data.get("project_name") + " - " + title;
        }

        Intent notificationDeletedIntent = new Intent(app, NotificationDeletedReceiver.class);
        String countFieldName = "new_message_sending_errors_" + phoneId;
        notificationDeletedIntent.putExtra("count_key", countFieldName);

        // The counter lives until the notification is dismissed. For example, a third error for
        // the same phone gives the title "<title> (3)".
        int newCount = settings.getInt(countFieldName, 0) + 1;
        settings.edit().putInt(countFieldName, newCount).apply();

        if (newCount > 1) {
            title += " (" + newCount + ")";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, App.MESSAGE_SENDING_ERROR_CHANNEL_ID);
        // The delete intent's request code comes from the phone id's hash, so each phone gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes its count_key extra.
        builder
            .setSmallIcon(R.drawable.logo_transparent_warning)
            .setContentTitle(title)
            .setContentText(data.body)
            .setAutoCancel(true)
            .setWhen(data.sentTime)
            .setContentIntent(makeWebAppPendingIntent(data.url))
            .setDeleteIntent(PendingIntent.getBroadcast(app, phoneId != null ? phoneId.hashCode() : 0, notificationDeletedIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Below API 26 alerts are set per notification; from API 26 the channel's settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setNotificationAlerts(builder, App.MESSAGE_SENDING_ERROR_CHANNEL_ID);
        }

        // Tagging with the phone id means a new error for the same phone replaces the earlier
        // notification instead of adding another.
        notificationManager.notify(phoneId, SEND_ERROR_NOTIFICATION_ID, builder.build());
    }

    /**
     * Opens WebApp with ACTION_VIEW. The data Uri is left unset when url is null, and the shared
     * request code 0 with FLAG_UPDATE_CURRENT updates any earlier PendingIntent for an equal
     * intent.
     */
    private PendingIntent makeWebAppPendingIntent(String url) {
        Intent notificationClickedIntent = new Intent(app, WebApp.class);
        notificationClickedIntent.setAction(Intent.ACTION_VIEW);
        if (url != null) {
            notificationClickedIntent.setData(Uri.parse(url));
        }
        return PendingIntent.getActivity(app, 0, notificationClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * From API 24, posts a group summary counting new messages for the project plus one child per
     * message url. Below that, posts a single notification that becomes an inbox list from the
     * second message on.
     */
    private void notifyIncomingMessage(NotificationData data) {
        SharedPreferences settings = app.getSettings();
        SharedPreferences.Editor editor = settings.edit();

        String projectId = data.projectId;

        Intent notificationDeletedIntent = new Intent(app, NotificationDeletedReceiver.class);
        String countFieldName = "new_incoming_messages_" + projectId;
        notificationDeletedIntent.putExtra("count_key", countFieldName);

        // For example, a third message in a project gives the group title "New messages (3)".
        int newCount = settings.getInt(countFieldName, 0) + 1;
        editor.putInt(countFieldName, newCount);

        String groupTitle = "New messages (" + newCount + ")";
        String title = data.title;
        if (hasMultipleProjects()) {
            groupTitle = data.projectName + " - " + groupTitle;
            title = data.projectName + " - " + title;
        }

        // Messages of the same project and subscription type share one group and one summary.
        String groupKey = projectId + "-" + data.subscriptionType;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, App.INCOMING_MESSAGE_CHANNEL_ID);

        builder
            .setContentTitle(groupTitle)
            .setContentIntent(makeWebAppPendingIntent(data.get("summary_url")))
            .setSmallIcon(R.drawable.status_icon)
            .setAutoCancel(true)
            .setWhen(data.sentTime)
            .setGroup(groupKey)
            .setGroupSummary(true);

        NotificationCompat.Builder secondBuilder = new NotificationCompat.Builder(app, App.INCOMING_MESSAGE_CHANNEL_ID);
        secondBuilder
            .setContentTitle(title)
            .setContentText(data.body)
            .setSmallIcon(R.drawable.status_icon)
            .setAutoCancel(true)
            .setWhen(data.sentTime)
            .setGroup(groupKey)
            .setContentIntent(makeWebAppPendingIntent(data.url));

        // From API 24 the summary stays silent and only the separately posted child alerts. The
        // older path below replaces grouping with a stored text preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        } else {
            String newMessage = (data.title + ": " + data.body).replace('\n', ' ');

            ArrayList<String> recentLines = new ArrayList<String>();

            // Construct InboxStyle with the new message and up to 8 previous message previews
            recentLines.add(newMessage);
            String previewFieldName = "new_incoming_messages_preview_" + projectId;
            notificationDeletedIntent.putExtra("preview_key", previewFieldName);

            // Stored previews are newest first. With "a\nb" stored and the new line "T: c", the
            // list becomes "T: c", "a", "b". At most 8 old lines are kept, so the stored preview
            // never exceeds 9 lines.
            String previousPreview = settings.getString(previewFieldName, "");
            if (!TextUtils.isEmpty(previousPreview)) {
                String[] parts = previousPreview.split("\\n");
                for (int i = 0; i < parts.length && i < 8; i++) {
                    recentLines.add(parts[i]);
                }
            }
            editor.putString(previewFieldName, TextUtils.join("\n", recentLines.toArray()));

            if (newCount > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (int i = 0; i < recentLines.size(); i++) {
                    style.addLine(recentLines.get(i));
                }
                builder.setStyle(style);
            } else {
                // For the first message, the single detailed notification is posted in place of a
                // summary, so the delete intent and alerts below go on it.
                builder = secondBuilder;
            }
        }

        // One apply writes the count and the preview together.
        editor.apply();

        // The request code comes from the project id's hash, giving each project its own delete
        // PendingIntent.
        builder.setDeleteIntent(PendingIntent.getBroadcast(app, projectId.hashCode(), notificationDeletedIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On API 24 and 25 the summary is silenced, so the child carries the alerts.
            setNotificationAlerts(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? secondBuilder : builder, App.INCOMING_MESSAGE_CHANNEL_ID);
        }

        // Tagged with the project id, so each project's summary replaces itself.
        notificationManager.notify(projectId, INCOMING_MESSAGE_NOTIFICATION_ID, builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Tagged with the message url, so a repeat of the same url replaces its child while
            // different urls add children.
            notificationManager.notify(data.url, INCOMING_MESSAGE_GROUP_NOTIFICATION_ID, secondBuilder.build());
        }
    }

    /**
     * Applies lights, optional vibration and an optional ringtone from the user's settings for the
     * channel. With no current user, nothing is applied.
     */
    private void setNotificationAlerts(NotificationCompat.Builder builder, String channelId) {
        SharedPreferences settings = app.getUserSettings();
        if (settings == null) {
            return;
        }

        String lastNotificationTimeFieldName = channelId + "_last_alert_time";
        long lastNotificationTime = settings.getLong(lastNotificationTimeFieldName, 0);
        long now = System.currentTimeMillis();

        // If the app receives multiple notifications at the same time, avoid vibrating twice
        // by requiring at least 500ms between vibrations
        if (Math.abs(now - lastNotificationTime) > 500) {
            boolean vibrate = settings.getBoolean(channelId + "_vibrate", false);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | (vibrate ? Notification.DEFAULT_VIBRATE : 0));

            String ringtone = settings.getString(channelId + "_ringtone", "");
            if (!TextUtils.isEmpty(ringtone)) {
                builder.setSound(Uri.parse(ringtone));
            }

            // Updated only when an alert is set, so two notifications 300 ms apart alert once, and
            // the second is posted silently.
            settings.edit().putLong(lastNotificationTimeFieldName, now).apply();
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Set on every broadcast, because the notify helpers read this field.
        app = (App) context.getApplicationContext();

        // Other actions are ignored and left for other receivers.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Bundle payload = intent.getExtras();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationData data = new NotificationData(payload);

            if ("main.subscription.app.incoming".equals(data.subscriptionType)) {
                notifyIncomingMessage(data);
            } else if ("main.subscription.app.senderror".equals(data.subscriptionType)) {
                notifySendError(data);
            }

            // Stops an ordered broadcast from reaching later receivers, and only once this
            // receiver has handled the message.
            abortBroadcast();
        }

    }
}
