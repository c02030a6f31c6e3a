/*
 * Settings activity that hosts PodcastPreferencesFragment under a toolbar with an up button,
 * offers a static reader for the saved default play mode, and tells AdManager whenever it stops.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlayMode defaultMode = PlayMode.STREAM;
        // A missing key yields STREAM. A stored string that names no PlayMode makes valueOf throw
        // IllegalArgumentException.
        return sharedPreferences != null ? PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name())) : defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace, not add, keeps one fragment in the container when the activity is re-created.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's toolbar is optional; without one the theme's action bar, if any, is
        // configured instead.
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when the user leaves by the up button.
        AdManager.onActivityStopped(this);
    }
}
