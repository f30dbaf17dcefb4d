/*
 * Application subclass that holds app-wide state: default preferences, per-user preferences keyed
 * by the current user id, the web app's session cookie, a lazily created Volley queue and the
 * notification channels. onCreate must run first, because every settings helper reads the
 * preferences it loads. Per-user data goes through getUserSettings, which returns null until
 * setCurrentUserId has stored an id. Without a user, the token update does nothing and the
 * subscription upload only shows a toast. Both uploads POST JSON through SessionJsonObjectRequest
 * to paths under the configurable base URL, and both report failures as a toast through
 * showNetworkError.
 */
package com.velvivex.mobile;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Tag used for every Android log entry written by log.
     */
    public static final String LOG_NAME = "VelvivexMobile";

    /**
     * Severity passed to log. The one-argument log uses LEVEL_MEDIUM, and logError uses LEVEL_HIGH
     * for the message and LEVEL_LOW for stack frames.
     */
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HIGH = 2;

    /**
     * Set once in onCreate and left null if the package lookup throws. getUserAgent and
     * HelpActivity read versionName from it.
     */
    private PackageInfo packageInfo;
    private SharedPreferences settings;

    // Notification channels
    public static String INCOMING_MESSAGE_CHANNEL_ID = "incoming_message";
    /**
     * Channel ids also prefix per-user setting keys. The receiver reads channelId + "_vibrate" and
     * "_ringtone", which match keys such as incoming_message_vibrate copied in setCurrentUserId.
     */
    public static String MESSAGE_SENDING_ERROR_CHANNEL_ID = "message_sending_error";

    public String getUserAgent() {
        // Builds a string such as "<app name>/1.4 (Android; SDK 28; <manufacturer>; <model>)" from
        // the version name and device build fields.
        return getString(R.string.app_name) + "/" + getPackageInfo().versionName + " (Android; SDK " + Build.VERSION.SDK_INT + "; " + Build.MANUFACTURER + "; " + Build.MODEL + ")";

    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void log(CharSequence message) {
        log(message, App.LEVEL_MEDIUM);
    }

    public void log(CharSequence message, int level) {
        Log.d(App.LOG_NAME, message.toString());
    }

    public void logError(Throwable e) {
        logError("ERROR", e);
    }

    public void logError(CharSequence message, Throwable e) {
        logError(message, e, false);
    }

    /**
     * With a throwable, this logs "message: exception message". When showStackTrace is true it
     * also logs the class name and one line per frame as class:method:line, then recurses into the
     * cause with the trace still on, so a chain of three exceptions prints three traces.
     */
    public void logError(CharSequence message, Throwable e, boolean showStackTrace) {
        if (e == null) {
            log(message, LEVEL_HIGH);
        } else {
            log(message + ": " + e.getMessage(), LEVEL_HIGH);

            if (showStackTrace) {
                log("(" + e.getClass().getName() + ")", App.LEVEL_LOW);
                for (StackTraceElement stackLine : e.getStackTrace()) {
                    log(stackLine.getClassName() + ":" +
                            stackLine.getMethodName() + ":" +
                            stackLine.getLineNumber(), App.LEVEL_LOW);
                }

                Throwable inner = e.getCause();
                if (inner != null) {
                    logError("Inner exception:", inner, true);
                }
            }
        }
    }

    public void onCreate() {
        super.onCreate();

        // Must be loaded before the channel check below, since tryGetBooleanSetting reads it.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Channels exist only from API 26. The flag written by createNotificationChannels limits
        // this call to launches before it was set, while saveNotificationsToServer recreates the
        // channels on every upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !tryGetBooleanSetting("created_notification_channels", false)) {
            createNotificationChannels();
        }

        try {
            // Flags 0 request only the basic package info, which includes versionName.
            packageInfo = getPackageManager().getPackageInfo(
                getPackageName(), 0
            );
        } catch (PackageManager.NameNotFoundException e) {
            logError("Error finding package info", e);
        }
    }

    public String tryGetStringSetting(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public boolean tryGetBooleanSetting(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public String getWebAppBaseUrl() {
        return tryGetStringSetting("webapp_base_url", "https://webapp.example");
    }

    public String getSessionCookieName() {
        return tryGetStringSetting("session_cookie_name", "sessid");
    }

    public boolean isLoggedIn() {
        // True only when a session cookie with a non-empty value exists for the base URL.
        return !TextUtils.isEmpty(getSessionCookie());
    }

    public String getSessionCookie() {
        Map<String, String> cookies = parseCookies(getWebAppBaseUrl());
        return cookies.get(getSessionCookieName());
    }

    /**
     * Turns the cookie header for the URL into a name-to-value map. For example, "a=1; sessid=xyz"
     * gives {a=1, sessid=xyz}, and no cookies gives an empty map.
     */
    private Map<String, String> parseCookies(String webAppBaseUrl) {
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie = cookieManager.getCookie(webAppBaseUrl);

        Map<String, String> result = new HashMap();
        if (cookie != null) {
            String[] arrayOfCookies = cookie.split(";");
            for (String str : arrayOfCookies) {
                // A pair with no "=", or with a value containing "=", does not split into exactly
                // two parts and is skipped. The name is trimmed to drop the space after ";", but
                // the value is kept as is, and a repeated name keeps its last value.
                String[] arrayOfSplitCookies = str.split("=");
                if (arrayOfSplitCookies.length == 2) {
                    result.put(arrayOfSplitCookies[0].trim(),
                            arrayOfSplitCookies[1]);
                }
            }
        }
        return result;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    /**
     * Builds the toast text from the failed request. With an HTTP response the text starts as
     * "HTTP <code>" and is replaced by a message from the JSON body; without one it uses the
     * error's own message.
     */
    public void showNetworkError(String prefix, VolleyError error) {
        String msg = null;

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            msg = "HTTP " + networkResponse.statusCode;

            try {
                String jsonString = new String(
                        networkResponse.data, "utf-8"
                );
                JSONObject result = new JSONObject(jsonString);
                // The "status" field takes precedence over "error.message". A body that is not
                // JSON, or an "error" that is not an object, throws and leaves "HTTP <code>".
                if (result.has("status")) {
                    msg = result.getString("status");
                } else if (result.has("error")) {
                    msg = result.getJSONObject("error").getString("message");
                }
            } catch (UnsupportedEncodingException e) {
                logError(e);
            } catch (JSONException e) {
                logError(e);
            }
        } else {
            msg = error.getMessage();
        }

        // A null or empty message shows no toast at all.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, prefix + msg, Toast.LENGTH_LONG).show();
        }
    }

    public int tryGetIntSetting(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public void saveIntSetting(String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    public void saveStringSetting(String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    private RequestQueue requestQueue;
    /**
     * Created on first use. Synchronized so that callers racing on the first use share a single
     * queue.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        return requestQueue;
    }

    public String getCurrentUserId() {
        return settings.getString("current_user_id", null);
    }

    public void setCurrentUserId(String userId) {
        String oldUserId = getCurrentUserId();

        // Acts only when the id changes, so repeated logins as the same user skip both the write
        // and the migration.
        if (oldUserId == null || !oldUserId.equals(userId)) {
            log("userId = " + userId);
            // apply updates the in-memory preferences at once, so the getUserSettings call below
            // already opens the file for the new id.
            settings.edit().putString("current_user_id", userId).apply();

            // Migrate old notification settings
            Set<String> notificationProjects = settings.getStringSet("notification_projects", null);
            // Copies app-wide notification preferences into the new user's file, using the same
            // defaults that the readers use. Only the project set is removed afterwards, so the
            // copy happens once, for the first user set while that set exists. An empty set is
            // neither copied nor removed.
            if (notificationProjects != null) {
                if (!notificationProjects.isEmpty()) {
                    log("migrating notification settings");

                    getUserSettings().edit()
                        .putStringSet("notification_projects", notificationProjects)
                        .putBoolean("incoming_message_notifications", settings.getBoolean("incoming_message_notifications", true))
                        .putBoolean("message_sending_error_notifications", settings.getBoolean("message_sending_error_notifications", true))
                        .putString("incoming_message_ringtone", settings.getString("incoming_message_ringtone", null))
                        .putString("message_sending_error_ringtone", settings.getString("message_sending_error_ringtone", null))
                        .putBoolean("incoming_message_vibrate", settings.getBoolean("incoming_message_vibrate", false))
                        .putBoolean("message_sending_error_vibrate", settings.getBoolean("message_sending_error_vibrate", false))
                        .apply();

                    settings.edit()
                        .remove("notification_projects")
                        .apply();
                }
            }
        }
    }

    /**
     * Each user gets a private preferences file named after the user id. A null or empty id gives
     * null, which callers must check.
     */
    public SharedPreferences getUserSettings() {
        String userId = getCurrentUserId();
        if (userId == null || userId.equals("")) {
            return null;
        } else {
            return getSharedPreferences(userId, Context.MODE_PRIVATE);
        }
    }

    /**
     * Called when the Firebase token may have changed. If no token was saved before, the new token
     * is just saved; if a different token was saved, the old token is updated on the server to the new token.
     * @param token The new token.
     */
    public void maybeUpdateToken(final String token) {
        if (token == null) {
            return;
        }

        final SharedPreferences settings = getUserSettings();
        if (settings == null) {
            return;
        }

        // Three cases follow. With no stored token, the new one is just saved; with an identical
        // one, nothing happens; with a different one, the server is told to replace the old token
        // with the new.
        final String oldToken = settings.getString("notification_token", null);
        if (oldToken == null) {
            // No old token, just save this token.
            settings.edit().putString("notification_token", token).apply();
            return;
        } else if (oldToken.equals(token)) {
            return;
        }

        String url = getWebAppBaseUrl() + "/app/update_token";
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("new_token", token);
            requestParams.put("old_token", oldToken);
        } catch (JSONException e) {
            logError(e);
            return;
        }

        log("old token = " + oldToken);
        log("updating Firebase token");

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                String msg = result.optString("status");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(App.this, msg, Toast.LENGTH_LONG).show();
                }

                // Saved only after the server accepts the change, so a failed request keeps the
                // old token stored and the next call with the new token retries.
                settings.edit().putString("notification_token", token).apply();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkError("Error updating notification token: ", error);
            }
        };

        SessionJsonObjectRequest objectRequest = new SessionJsonObjectRequest(this, Request.Method.POST, url, requestParams, onSuccess, onError);
        getRequestQueue().add(objectRequest);
    }

    /**
     * Uploads the current user's notification subscriptions: the chosen project ids, the enabled
     * subscription types and this device's current Firebase token with a device name.
     */
    public void saveNotificationsToServer() {
        String url = getWebAppBaseUrl() + "/app/update_subscriptions";

        JSONArray projectIds = new JSONArray();
        final SharedPreferences settings = getUserSettings();
        if (settings == null) {
            Toast.makeText(this, "Unknown user account.", Toast.LENGTH_LONG).show();
            return;
        }

        Set<String> projects = settings.getStringSet("notification_projects", null);

        if (projects != null) {
            for (String projectId : projects) {
                projectIds.put(projectId);
            }
        }

        JSONArray subscriptionTypes = new JSONArray();
        // Both types default to enabled, the same defaults the migration in setCurrentUserId uses.
        // With both switched off, an empty list is sent.
        if (settings.getBoolean("incoming_message_notifications", true)) {
            subscriptionTypes.put("main.subscription.app.incoming");
        }

        if (settings.getBoolean("message_sending_error_notifications", true)) {
            subscriptionTypes.put("main.subscription.app.senderror");
        }

        // Read at call time and saved on success, so a later maybeUpdateToken sends this value as
        // old_token.
        final String registrationToken = FirebaseInstanceId.getInstance().getToken();

        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("app_token", registrationToken);
            requestParams.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            requestParams.put("project_ids", projectIds);
            requestParams.put("subscription_types", subscriptionTypes);
        } catch (JSONException e) {
            logError(e);
            return;
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                String msg = result.optString("status");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(App.this, msg, Toast.LENGTH_LONG).show();
                }

                settings.edit().putString("notification_token", registrationToken).apply();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkError("Error saving notification settings: ", error);
            }
        };

        SessionJsonObjectRequest objectRequest = new SessionJsonObjectRequest(this, Request.Method.POST, url, requestParams, onSuccess, onError);
        getRequestQueue().add(objectRequest);

        // Runs right after the request is queued, whether or not the server later accepts it.
        createNotificationChannels();
    }

    /**
     * Registers the incoming-message channel at default importance and the send-error channel at
     * low importance, then sets the flag that onCreate checks. Below API 26 nothing happens and
     * the flag is not set.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            log("creating notification channels");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            String name = "Incoming Messages";
            String description = "Notifications when an incoming message is received in Velvivex.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(INCOMING_MESSAGE_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);

            name = "Message Sending Errors";
            description = "Notifications when a route fails to send an outgoing message.";
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(MESSAGE_SENDING_ERROR_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);

            getSettings().edit().putBoolean("created_notification_channels", true).apply();
        }
    }
}
