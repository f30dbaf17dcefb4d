/*
 * Feeds Firebase receive broadcasts into the app and checks the notifications it posts. Each test
 * starts as user u1 subscribed to p1. push builds the broadcast from key and value pairs and idles
 * the main looper, so the receiver has run before anything is checked. Incoming messages give a
 * summary tagged with the project id plus one child per message tagged with its URL. Send errors
 * give one notification per phone id, and each title carries a count.
 */
package com.velvivex.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends WebAppFixture {
    /**
     * The action that Firebase message broadcasts arrive with.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private ShadowNotificationManager notifications;

    /**
     * Runs before each test; the user is set first so that getUserSettings returns u1's settings,
     * which are then subscribed to p1.
     */
    @Before
    public void subscribe() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        app.setCurrentUserId("u1");
        app.getUserSettings().edit().putStringSet("notification_projects", new HashSet<String>(asList("p1"))).commit();
    }

    /**
     * extras are read in pairs, key then value, so the array must have an even length.
     */
    private void push(String... extras) {
        Intent intent = new Intent(RECEIVE);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Sent ordered, so a receiver that consumes a push keeps it from lower-priority receivers,
        // which the first test checks.
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void message(String projectId, String projectName, String url) {
        push("subscription_type", "main.subscription.app.incoming", "project_id", projectId, "project_name", projectName,
                "gcm.notification.title", "Ann", "gcm.notification.body", "Hello", "url", url);
    }

    private void sendError(String phoneId) {
        push("subscription_type", "main.subscription.app.senderror", "phone_id", phoneId, "project_name", "Apollo",
                "gcm.notification.title", "Sending failed", "gcm.notification.body", "No signal");
    }

    /**
     * Reads the title of the notification posted under this tag and id; titles carry the counts
     * and project names being checked.
     */
    private String title(String tag, int id) {
        return notifications.getNotification(tag, id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void pushesBecomeNotificationsAndUnknownOnesAreConsumed() {
        // Two messages for p1: the summary under tag p1 counts 2, and each message gets its own
        // child tagged with its URL and titled with the sender.
        message("p1", "Apollo", "https://webapp.example/m/1");
        message("p1", "Apollo", "https://webapp.example/m/2");
        assertEquals("New messages (2)", title("p1", FirebaseMessagingReceiver.INCOMING_MESSAGE_NOTIFICATION_ID));
        assertEquals("Ann", title("https://webapp.example/m/1", FirebaseMessagingReceiver.INCOMING_MESSAGE_GROUP_NOTIFICATION_ID));
        assertNotNull(notifications.getNotification("https://webapp.example/m/2", FirebaseMessagingReceiver.INCOMING_MESSAGE_GROUP_NOTIFICATION_ID));

        // Repeated send errors for one phone add the count in parentheses only from the second
        // error on.
        sendError("phone1");
        assertEquals("Sending failed", title("phone1", FirebaseMessagingReceiver.SEND_ERROR_NOTIFICATION_ID));
        sendError("phone1");
        assertEquals("Sending failed (2)", title("phone1", FirebaseMessagingReceiver.SEND_ERROR_NOTIFICATION_ID));

        // At priority -1 this receiver runs after any default-priority one, so its flag stays
        // false when the unknown subscription type is consumed, and no notification is added.
        final boolean[] passedOn = new boolean[1];
        IntentFilter filter = new IntentFilter(RECEIVE);
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        }, filter);
        int posted = notifications.size();
        push("subscription_type", "main.subscription.app.other");
        assertEquals(posted, notifications.size());
        assertFalse(passedOn[0]);
    }

    @Test
    public void countsArePerProjectAndPhoneAndTitlesNameTheProjectWhenSeveralAreSubscribed() {
        // With two subscribed projects, every title starts with the project name and " - "; counts
        // are kept apart per project and per phone.
        app.getUserSettings().edit().putStringSet("notification_projects", new HashSet<String>(asList("p1", "p2"))).commit();

        message("p1", "Apollo", "https://webapp.example/m/1");
        message("p1", "Apollo", "https://webapp.example/m/2");
        message("p2", "Zeus", "https://webapp.example/m/3");
        assertEquals("Apollo - New messages (2)", title("p1", FirebaseMessagingReceiver.INCOMING_MESSAGE_NOTIFICATION_ID));
        assertEquals("Zeus - New messages (1)", title("p2", FirebaseMessagingReceiver.INCOMING_MESSAGE_NOTIFICATION_ID));
        assertEquals("Zeus - Ann", title("https://webapp.example/m/3", FirebaseMessagingReceiver.INCOMING_MESSAGE_GROUP_NOTIFICATION_ID));

        sendError("phone1");
        sendError("phone1");
        sendError("phone2");
        assertEquals("Apollo - Sending failed (2)", title("phone1", FirebaseMessagingReceiver.SEND_ERROR_NOTIFICATION_ID));
        // phone2's single error has no count while phone1 shows 2, so counts do not mix between
        // phones.
        assertEquals("Apollo - Sending failed", title("phone2", FirebaseMessagingReceiver.SEND_ERROR_NOTIFICATION_ID));
    }

    @Test
    public void onApi24And25TheChildNotificationAlerts() {
        // Sound and vibration settings are kept in the user settings under the channel id plus a
        // suffix.
        app.getUserSettings().edit().putBoolean(App.INCOMING_MESSAGE_CHANNEL_ID + "_vibrate", true)
                .putString(App.INCOMING_MESSAGE_CHANNEL_ID + "_ringtone", "content://media/ding").commit();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 25 and restored in finally so a failure cannot leave later tests on
        // the wrong level; at this level the child notification itself must carry the sound and
        // vibrate default.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            message("p1", "Apollo", "https://webapp.example/m/1");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification child = notifications.getNotification("https://webapp.example/m/1", FirebaseMessagingReceiver.INCOMING_MESSAGE_GROUP_NOTIFICATION_ID);
        assertEquals(Uri.parse("content://media/ding"), child.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, child.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void dismissingANotificationResetsItsCount() throws Exception {
        message("p1", "Apollo", "https://webapp.example/m/1");
        message("p1", "Apollo", "https://webapp.example/m/2");

        // Sending the summary's delete intent, as a dismissal does, and idling lets the app reset
        // p1's count, so the next message shows 1.
        notifications.getNotification("p1", FirebaseMessagingReceiver.INCOMING_MESSAGE_NOTIFICATION_ID).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        message("p1", "Apollo", "https://webapp.example/m/3");
        assertEquals("New messages (1)", title("p1", FirebaseMessagingReceiver.INCOMING_MESSAGE_NOTIFICATION_ID));
    }
}
