package com.obberen.classes;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obberen.R;

/**
 * The settings screen (res/xml/preferences.xml) shown by PreferencesActivity. The values land in
 * the default preferences; PreferencesActivity copies each change into Settings.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
