// Stand-in for Google Sign-In (the sign-in service and Google Play services can't be had here).
// The sign-in service answers the intent of GoogleSignInClient.getSignInIntent() with an intent
// that carries the chosen account's ID token in the extra "id_token", or with none on cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String EXTRA_ID_TOKEN = "id_token";

    static GoogleSignInAccount signedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        signedInAccount = new GoogleSignInAccount(idToken);
        return new Task<GoogleSignInAccount>(signedInAccount, null);
    }
}
