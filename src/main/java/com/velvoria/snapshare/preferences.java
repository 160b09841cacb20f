package com.velvoria.snapshare;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen started from the quick menu; main_overview reads the saved values when it
 * returns.
 */
public class preferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen);
    }
}
