/*
 * Checks the account side of the app against a WebAppServer: offering notifications on a project
 * visit, moving global notification settings to per-user settings, sending push tokens, Google
 * sign-in and logout. Each test logs in or launches WebApp through WebAppFixture, then drives the
 * page's "app" JavaScript interface, the messaging service or the WebView client directly. It then
 * checks the server's device records, the user's settings and the toasts shown. Calls that reach
 * the server answer on the main looper, so their results are awaited with waitFor rather than
 * asserted at once.
 */
package com.velvivex.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends WebAppFixture {
    /**
     * The token the app is expected to register; device keys on the server are compared against
     * it.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /**
     * Having the page report the user is what sets app.getCurrentUserId(), which the tests then
     * rely on for app.getUserSettings().
     */
    private WebApp launchAs(String userId) {
        WebApp activity = launch(new Intent());
        // The JSON is built by concatenation, so userId must hold no quote characters.
        page(activity).setUser("{\"id\":\"" + userId + "\"}");
        return activity;
    }

    @Test
    public void firstVisitToAProjectEnablesItsNotifications() throws Exception {
        String sessionId = logIn();
        WebApp activity = launchAs("u1");

        Thread bridge = new Thread(() -> page(activity).setProject("{\"id\":\"p1\",\"name\":\"Apollo\"}"));
        bridge.start(); // the page's calls come on the WebView's own thread
        bridge.join();
        // Idling the main looper after the join runs whatever setProject posted there, so the
        // confirmation dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable notifications for Apollo?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog starts the upload; the server must then hold a device entry for the
        // token with p1 and both subscription types, and p1 must be saved as the user's
        // notification_projects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> server.devices(sessionId).containsKey(token));
        JSONObject subscriptions = server.devices(sessionId).get(token);
        assertEquals("[\"p1\"]", subscriptions.getJSONArray("project_ids").toString());
        assertEquals("[\"main.subscription.app.incoming\",\"main.subscription.app.senderror\"]",
                subscriptions.getJSONArray("subscription_types").toString());
        assertEquals(new HashSet<String>(asList("p1")), app.getUserSettings().getStringSet("notification_projects", null));

        // A second visit to the same project, this time on the test thread, must show no new
        // dialog: the latest dialog is still the same object.
        page(activity).setProject("{\"id\":\"p1\",\"name\":\"Apollo\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void userChangeMigratesTheGlobalNotificationSettingsOnce() {
        // Global settings are written before any user is known; launchAs then shows them copied
        // into u1's settings. message_sending_error_notifications was never set, yet it reads true
        // with a false default, so a value for it is stored during the move.
        app.getSettings().edit()
                .putStringSet("notification_projects", new HashSet<String>(asList("p1", "p2")))
                .putBoolean("incoming_message_notifications", false)
                .putString("incoming_message_ringtone", "content://ringtones/1")
                .commit();

        launchAs("u1");
        assertEquals("u1", app.getCurrentUserId());
        SharedPreferences user = app.getUserSettings();
        assertEquals(new HashSet<String>(asList("p1", "p2")), user.getStringSet("notification_projects", null));
        assertFalse(user.getBoolean("incoming_message_notifications", true));
        assertTrue(user.getBoolean("message_sending_error_notifications", false));
        assertEquals("content://ringtones/1", user.getString("incoming_message_ringtone", null));

        // Switching to u2 gives settings without notification_projects, so the global values are
        // moved for the first user only.
        app.setCurrentUserId("u2");
        assertFalse(app.getUserSettings().contains("notification_projects"));
    }

    @Test
    public void loginSavesTheFirstTokenAndSendsAChangedOne() throws Exception {
        String sessionId = logIn();
        WebApp activity = launchAs("u1");
        SharedPreferences user = app.getUserSettings();

        // With no saved token, setSessionId stores the current one at once, with no wait needed.
        page(activity).setSessionId("s1");
        assertEquals(token, user.getString("notification_token", null));

        // A different saved token that the server also knows makes the next setSessionId send the
        // current token. Afterwards the server holds only the current token, so the old entry is
        // replaced, and the saved value follows.
        user.edit().putString("notification_token", "old").commit();
        server.devices(sessionId).put("old", new JSONObject());
        page(activity).setSessionId("s1");

        waitFor(() -> token.equals(user.getString("notification_token", null)));
        assertEquals(asList(token), asList(server.devices(sessionId).keySet().toArray()));
    }

    @Test
    public void newPushTokenIsSent() throws Exception {
        String sessionId = logIn();
        app.setCurrentUserId("u1");
        SharedPreferences user = app.getUserSettings();
        user.edit().putString("notification_token", "old").commit();
        server.devices(sessionId).put("old", new JSONObject());

        // A new token from the messaging service, with "old" saved, must be both saved and
        // registered on the server.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fresh");

        waitFor(() -> "fresh".equals(user.getString("notification_token", null)));
        assertTrue(server.devices(sessionId).containsKey("fresh"));
    }

    @Test
    public void refusedTokenUpdateKeepsTheOldTokenAndShowsTheError() throws Exception {
        logIn();
        app.setCurrentUserId("u1");
        SharedPreferences user = app.getUserSettings();
        // Going by the expected toast, the server refuses this saved token as unknown; after the
        // failed update the saved value must stay as it was.
        user.edit().putString("notification_token", "unknown").commit();

        app.maybeUpdateToken("fresh");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error updating notification token: Unknown token.", ShadowToast.getTextOfLatestToast());
        assertEquals("unknown", user.getString("notification_token", null));
    }

    @Test
    public void googleSignInOpensASessionAndLoadsTheDashboard() throws Exception {
        WebApp activity = launch(new Intent());
        WebView webView = webView(activity);
        webView.loadUrl(server.url() + "/login");

        // Returning true means the WebView does not load the Google login path; the app starts
        // sign-in for a result instead, and the faked result carries an ID token.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/pg/login_google"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id_token", "google-id"));

        // Once logged in, the session cookie must name an open server session and the WebView must
        // have loaded the dashboard.
        waitFor(() -> app.isLoggedIn());
        assertTrue(server.isSessionOpen(app.getSessionCookie()));
        assertEquals(server.url() + "/dashboard", loadedUrl(activity));
    }

    @Test
    public void googleSignInShowsTheServerErrorAndIsSilentOnCancel() throws Exception {
        WebApp activity = launch(new Intent());
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/pg/login_google");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled sign-in shows no toast at all.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());

        // An empty id_token counts as none. The wait skips past the "Logging in..." toast to the
        // error that follows it, and the app must stay logged out.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", ""));
        waitFor(() -> !"Logging in...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Google sign-in gave no ID token.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void logoutEndsTheSessionAndClosesTheScreen() throws Exception {
        String sessionId = logIn();
        WebApp activity = launch(new Intent());

        // The logout button asks for confirmation first; accepting ends the server session, logs
        // the app out and finishes the activity.
        activity.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(activity::isFinishing);
        assertFalse(server.isSessionOpen(sessionId));
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void logoutWithoutASessionIsRefusedAndALogoutPageClosesTheScreen() throws Exception {
        // A cookie naming a session the server never opened: logging out with it gets the server's
        // refusal as a toast, and the screen stays open.
        CookieManager.getInstance().setCookie(server.url(), "sessid=expired");
        WebApp activity = launch(new Intent());

        activity.doLogout();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error logging out: Not logged in.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        WebView webView = webView(activity);
        // A page start whose URL carries aa=logout finishes the activity at once, with no server
        // call awaited.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.url() + "/dashboard?aa=logout", null);
        assertTrue(activity.isFinishing());
    }
}
