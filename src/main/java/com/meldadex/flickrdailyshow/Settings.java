package com.meldadex.flickrdailyshow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; DailyShow reads the values back on resume.
 */
public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys match those loadSettings reads; changes apply on DailyShow's next resume.
		addPreferencesFromResource(R.xml.preferences);
	}
}
