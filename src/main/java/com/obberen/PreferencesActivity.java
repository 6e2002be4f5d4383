/*
 * Hosts the settings screen and copies each changed preference into the shared Settings object's
 * runtime fields. The layout's fragment slot is filled with SettingsFragment, and the up button
 * finishes the activity. This activity listens to the default shared preferences only between
 * onStart and onStop, so changes made while it is stopped are not mirrored here. Changes that need
 * follow-up work elsewhere set a runtime_pending_change flag instead of acting directly.
 */
package com.obberen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.obberen.classes.Log;
import com.obberen.classes.Settings;
import com.obberen.classes.SettingsFragment;

public class PreferencesActivity extends AppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final String TAG = "PreferencesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "================= onCreate ==================");

        setContentView(R.layout.activity_settings);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_preferences, new SettingsFragment()).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "================= onDestroy ==================");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "================= onOptionsItemSelected ==================");
        int id = item.getItemId();
        // The action-bar up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set up a listener whenever a key changes
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister the listener whenever the context changes from this context
        // to avoid memory leaks
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Matches keys case-insensitively and reads each new value with the current runtime value as
     * the default. The two avatar-look keys set the rebuild-all-avatars flag, while distance and
     * tail length only update their values. The interval, distance and tail length are stored as
     * strings, so each must hold a decimal integer for Integer.valueOf. Keys not listed here are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Settings settings = Settings.getInitializedInstance();
        Log.i(TAG, "onSharedPreferenceChanged: changed key = " + key);

        if (key.equalsIgnoreCase("preference_contact_show_battery")) {
            settings.runtime_preferences_contact_show_battery = sharedPreferences.getBoolean("preference_contact_show_battery", settings.runtime_preferences_contact_show_battery);
            settings.runtime_pending_change_rebuild_all_avatars = true;

        } else if (key.equalsIgnoreCase("preference_contact_avatar_circle")) {
            settings.runtime_preferences_contact_avatar_circle = sharedPreferences.getBoolean("preference_contact_avatar_circle", settings.runtime_preferences_contact_avatar_circle);
            settings.runtime_pending_change_rebuild_all_avatars = true;

        } else if (key.equalsIgnoreCase("preference_update_interval_minutes")) {
            settings.runtime_preferences_sharing_update_interval_minutes = Integer.valueOf(sharedPreferences.getString(key,
                String.valueOf(settings.runtime_preferences_sharing_update_interval_minutes)));
            // A new interval restarts nothing here. Only while sharing is ongoing is a pending
            // flag set, so that the interval can be rescheduled elsewhere.
            if (ShareLocationService.runtime_isSharingOngoing) {
                Log.w(TAG, "onSharedPreferenceChanged: NEED RESCHEDULE !");
                settings.runtime_pending_change_sharing_update_interval_minutes = true;
            }

        } else if (key.equalsIgnoreCase("preference_update_interval_meters")) {
            settings.runtime_preferences_sharing_track_smallest_distance_meters = Integer.valueOf(sharedPreferences.getString(key,
                String.valueOf(settings.runtime_preferences_sharing_track_smallest_distance_meters)));

        } else if (key.equalsIgnoreCase("preference_tail_length")) {
            settings.runtime_preferences_sharing_tail_length   = Integer.valueOf(sharedPreferences.getString(key,
                String.valueOf(settings.runtime_preferences_sharing_tail_length)));
        }
    }

}
