package com.velvivex.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Notification settings, kept in the current user's settings file where App and
 * FirebaseMessagingReceiver read them. Each change is sent to the web app.
 */
public class NotificationsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private App app;
    private SharedPreferences userSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();
        userSettings = app.getUserSettings();
        if (userSettings == null) {
            finish();
            return;
        }

        getPreferenceManager().setSharedPreferencesName(app.getCurrentUserId());
        addPreferencesFromResource(R.xml.notifications);

        // The projects to choose from are those the user has visited (WebApp's setProject).
        Set<String> visitedProjects = new TreeSet<String>(userSettings.getStringSet("visited_projects", new HashSet<String>()));
        String[] projectIds = visitedProjects.toArray(new String[visitedProjects.size()]);
        MultiSelectListPreference projects = (MultiSelectListPreference) findPreference("notification_projects");
        projects.setEntries(projectIds);
        projects.setEntryValues(projectIds);

        // Registered after the preferences are added, so the defaults they store send nothing.
        userSettings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        if (userSettings != null) {
            userSettings.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        app.saveNotificationsToServer();
    }
}
