/*
 * Covers the screens opened from WebApp besides the web page: Help, the debug settings and the
 * notification settings. Each test builds the screen with Robolectric, often from the intent
 * WebApp started, and acts on it. It then checks what that screen started, what it saved through
 * App and, for notifications, what reached the server.
 */
package com.velvivex.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class ScreensTest extends WebAppFixture {
    @Test
    public void helpShowsTheVersionAndLeadsToSupportAndDebug() {
        WebApp webApp = launch(new Intent());
        clickNavItem(webApp, "Help");
        // Help is started for a result; its contact-support result is fed back to WebApp further
        // down.
        ShadowActivity.IntentForResult helpRequest = shadowOf(webApp).getNextStartedActivityForResult();

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpRequest.intent).setup().get();
        assertEquals("version 1.0", ((TextView) help.findViewById(R.id.version)).getText().toString());

        help.userGuideClicked(null);
        assertEquals("http://support.webapp.example", shadowOf(help).getNextStartedActivity().getDataString());

        help.onOptionsItemSelected(new RoboMenuItem(R.id.debug));
        assertEquals(DebugSettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // Contact support finishes Help with a result; WebApp answers it with a chooser whose
        // wrapped email intent carries the support address and the URL currently loaded.
        help.contactSupportClicked(null);
        assertTrue(help.isFinishing());
        shadowOf(webApp).receiveResult(helpRequest.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        Intent email = shadowOf(webApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@webapp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(server.url() + "/dashboard", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void debugSettingsPointTheAppAtAnotherWebApp() {
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        EditText baseUrl = (EditText) debug.findViewById(R.id.webapp_base_url);
        EditText cookieName = (EditText) debug.findViewById(R.id.session_cookie_name);
        // The fields start from App's current values: the base URL the fixture saved and the
        // default cookie name.
        assertEquals(server.url(), baseUrl.getText().toString());
        assertEquals("sessid", cookieName.getText().toString());

        baseUrl.setText("http://localhost:8081");
        cookieName.setText("sid");
        debug.saveClicked(null);
        assertTrue(debug.isFinishing());
        assertEquals("sid", app.getSessionCookieName());
        // A fresh WebApp loads the dashboard under the new base URL, so the setting is read at
        // launch.
        assertEquals("http://localhost:8081/dashboard", loadedUrl(launch(new Intent())));

        // Blank fields remove both settings, and App falls back to its default base URL and cookie
        // name.
        debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        ((EditText) debug.findViewById(R.id.webapp_base_url)).setText("");
        ((EditText) debug.findViewById(R.id.session_cookie_name)).setText("");
        debug.saveClicked(null);
        assertEquals("https://webapp.example", app.getWebAppBaseUrl());
        assertEquals("sessid", app.getSessionCookieName());
    }

    @Test
    public void notificationSettingsAreSavedForTheUserAndSent() throws Exception {
        String sessionId = logIn();
        WebApp webApp = launch(new Intent());
        // The user must be set first: NotificationsActivity finishes at once when there are no
        // user settings.
        page(webApp).setUser("{\"id\":\"u1\"}");
        SharedPreferences user = app.getUserSettings();
        // visited_projects supplies the project choices that the screen offers.
        user.edit().putStringSet("visited_projects", new HashSet<String>(asList("p1"))).commit();

        clickNavItem(webApp, "Notifications");
        Intent intent = shadowOf(webApp).getNextStartedActivity();
        NotificationsActivity settings = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();

        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Finds the incoming-message switch by its key and clicks it, turning it off. That stores
        // false and sends the settings, so the server then lists only the send-error type for this
        // device.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("incoming_message_notifications".equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }

        assertFalse(user.getBoolean("incoming_message_notifications", true));
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> server.devices(sessionId).containsKey(token));
        assertEquals("[\"main.subscription.app.senderror\"]",
                server.devices(sessionId).get(token).getJSONArray("subscription_types").toString());
    }
}
