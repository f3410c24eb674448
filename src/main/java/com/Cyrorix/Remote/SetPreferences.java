/*
 * Shows the settings from R.xml.preferences; PreferenceActivity writes each change to the default
 * shared preferences without further code here.
 */
package com.Cyrorix.Remote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: the check boxes of res/xml/preferences.xml, read through misc */
public class SetPreferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
