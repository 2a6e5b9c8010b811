/*
 * Shows the preference screen defined in the preferences XML resource, with values kept by
 * PreferenceActivity in the default shared preferences.
 */
package com.ralretix.itrace.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class GeneralSettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
