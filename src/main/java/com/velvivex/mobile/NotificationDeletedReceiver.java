package com.velvivex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * A simple BroadcastReceiver which will be invoked when the user dismisses a notification.
 * It will reset the notification count and preview for that notification.
 */
public class NotificationDeletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App app = (App) context.getApplicationContext();
        // Counts and previews are kept in the default settings, the same store
        // FirebaseMessagingReceiver increments.
        SharedPreferences.Editor editor = app.getSettings().edit();

        String countKey = intent.getStringExtra("count_key");
        String previewKey = intent.getStringExtra("preview_key");

        if (countKey != null) {
            editor.putInt(countKey, 0);
        }

        // Only pre-API-24 incoming-message notifications carry a preview key. Send-error
        // notifications reset just the count.
        if (previewKey != null) {
            editor.putString(previewKey, "");
        }

        editor.apply();
    }
}
