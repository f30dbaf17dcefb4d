/*
 * Checks two App behaviours: the notification channels made in onCreate with their importance, and
 * the toast text showNetworkError builds from a Volley error.
 */
package com.velvivex.mobile;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends WebAppFixture {
    /**
     * Toasts are reset first, so a null result means showNetworkError showed nothing for this
     * error.
     */
    private String toastFor(VolleyError error) {
        ShadowToast.reset();
        app.showNetworkError("Failed: ", error);
        return ShadowToast.getTextOfLatestToast();
    }

    private static VolleyError reply(int statusCode, String body) {
        return new VolleyError(new NetworkResponse(statusCode, body.getBytes(), false, 0, null));
    }

    @Test
    public void notificationChannelsAreMadeOnce() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(App.INCOMING_MESSAGE_CHANNEL_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(App.MESSAGE_SENDING_ERROR_CHANNEL_ID).getImportance());

        // After a channel is deleted, calling onCreate again does not remake it.
        manager.deleteNotificationChannel(App.INCOMING_MESSAGE_CHANNEL_ID);
        app.onCreate();
        assertNull(manager.getNotificationChannel(App.INCOMING_MESSAGE_CHANNEL_ID));
    }

    @Test
    public void networkErrorsShowStatusThenErrorMessageThenHttpCode() {
        // Text is chosen in order: a JSON "status", then error.message, then "HTTP " plus the code
        // for a body that is not JSON. With no response the error's own message is used, and with
        // neither nothing is shown.
        assertEquals("Failed: Busy", toastFor(reply(503, "{\"status\":\"Busy\",\"error\":{\"message\":\"Down\"}}")));
        assertEquals("Failed: Down", toastFor(reply(500, "{\"error\":{\"message\":\"Down\"}}")));
        assertEquals("Failed: HTTP 502", toastFor(reply(502, "<html>Bad gateway</html>")));
        assertEquals("Failed: timeout", toastFor(new VolleyError("timeout")));
        assertNull(toastFor(new VolleyError()));
    }
}
