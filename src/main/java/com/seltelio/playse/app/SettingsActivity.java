/*
 * Shows the preference screen built from R.xml.preferences. Reading and applying the chosen values
 * happens in other classes.
 */
package com.seltelio.playse.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seltelio.playse.R;

/**
 * The settings screen: video quality and player. MainActivity hears each change.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
