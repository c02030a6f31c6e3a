package com.callevio.abdolhamidkichksdfgh;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference modePreference;

    /**
     * Must run after super.onCreate; a null a_4 throws instead of failing later.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preferences and attach the resulting screen if it changed
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager manager = this.a_4;
        int screenChanged;
        // The same screen object counts as unchanged; only a different one causes l() on the old
        // screen and replacement.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            screenChanged = 1;
        } else {
            screenChanged = 0;
        }
        if (screenChanged != 0 && screen != null) {
            b = true;
            // Message 1 is posted only if one is not already queued.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key as PodcastPreferences.getDefaultPlayMode; the cast throws if that entry is not
        // a ListPreference.
        this.modePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is off while paused, so the summary is refreshed here to catch changes made
        // meanwhile.
        this.modePreference.a((CharSequence) this.modePreference.f().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only list entries get their summary refreshed; unknown keys return null and fail the
        // instanceof check.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
