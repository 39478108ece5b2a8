/*
 * Builds the settings screen from the preferences XML resource, whose values are read and written
 * in the default SharedPreferences.
 */
package com.apps.webreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, over the default SharedPreferences.
 */
public class LibraryPreference extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
