/*
 * Forwards each refreshed Firebase token to App.maybeUpdateToken, which saves it or reports the
 * change to the server.
 */
package com.velvivex.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        App app = (App) getApplicationContext();
        app.log("Refreshed token: " + token);
        app.maybeUpdateToken(token);
    }
}
