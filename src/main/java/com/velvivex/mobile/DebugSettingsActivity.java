package com.velvivex.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the settings that App reads and nothing else writes: the web app's base URL and the name
 * of its session cookie.
 */
public class DebugSettingsActivity extends AppCompatActivity {
    private App app;
    private EditText webAppBaseUrlField;
    private EditText sessionCookieNameField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_settings);

        app = (App) getApplicationContext();

        webAppBaseUrlField = (EditText) findViewById(R.id.webapp_base_url);
        sessionCookieNameField = (EditText) findViewById(R.id.session_cookie_name);
        webAppBaseUrlField.setText(app.getWebAppBaseUrl());
        sessionCookieNameField.setText(app.getSessionCookieName());
    }

    public void saveClicked(View whichView) {
        saveSetting("webapp_base_url", webAppBaseUrlField);
        saveSetting("session_cookie_name", sessionCookieNameField);
        finish();
    }

    /**
     * An empty field removes the setting (a null value removes the key), so App's default applies
     * again.
     */
    private void saveSetting(String key, EditText field) {
        String value = field.getText().toString().trim();
        app.saveStringSetting(key, value.isEmpty() ? null : value);
    }
}
