/*
 * Help screen that shows the app version, opens the online user guide, and offers a
 * contact-support action that hands a request back to the activity that opened it. Its options
 * menu opens the debug settings screen, and the Up button closes the screen.
 */
package com.velvivex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class HelpActivity extends AppCompatActivity {
    private App app;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_help);

        setTitle("Help");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The version text reads packageInfo loaded in App.onCreate.
        app = (App) getApplicationContext();

        ((TextView) findViewById(R.id.version)).setText("version " + app.getPackageInfo().versionName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.debug:
                startActivity(new Intent(this, DebugSettingsActivity.class));
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void userGuideClicked(View whichView) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://support.webapp.example"));
        startActivity(intent);
    }

    public void contactSupportClicked(View whichView) {
        Intent response = new Intent(Intent.ACTION_VIEW);
        response.setData(Uri.parse("app:support"));
        // Returns RESULT_OK with an "app:support" data Uri to the activity that started this one
        // for a result, then closes.
        setResult(Activity.RESULT_OK, response);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }
}
