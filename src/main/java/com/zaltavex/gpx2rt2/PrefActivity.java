/*
 * Builds the settings screen from the pref XML resource when the activity is created, through the
 * deprecated PreferenceActivity call, which is why that warning is suppressed.
 */
package com.zaltavex.gpx2rt2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The values go to the default shared preferences, where MainActivity reads
 * them each time it resumes.
 */
public class PrefActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
    }
}
