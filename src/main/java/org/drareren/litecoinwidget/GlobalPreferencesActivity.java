/*
 * Shows the global preference screen loaded from XML and backed by the default shared preferences.
 * While the screen is resumed it listens for changes, and a change to any of the three text-size
 * keys copies the stored value into that entry's summary. A null key refreshes all three
 * summaries. The reset entry wipes every stored preference, refreshes the summaries and closes the
 * screen.
 */
package org.drareren.litecoinwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class GlobalPreferencesActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle state) {
	    super.onCreate(state);

        Context context = getApplicationContext();
        // Both the application context and an activity context reach the same default preferences
        // file, so a reset also clears flags that GlobalActivity stores.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        addPreferencesFromResource(R.xml.global_preferences);

  	    Preference reset = findPreference("pref_key_reset");
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference pref) {
	        	resetToDefaults();
	            // force the value change listeners to be triggered, so that the screen redraws
	            onContentChanged();
	            // The null key forces all three summaries to refresh, so they now show the
	            // WidgetDefaults fallbacks.
	            onSharedPreferenceChanged(mPrefs, null);
	            finish();
	            return true;
	        }
	    });
	}

	private void resetToDefaults() {
		SharedPreferences.Editor editor = mPrefs.edit();
	    editor.clear();
        // commit is synchronous, so the clear is finished before the forced refresh in the click
        // handler reads the values.
        editor.commit();
	}

	/**
	 * Updates the EditTextPreferences summaries to show their current value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		WidgetDefaults dflts = WidgetDefaults.defaultDefaults;
	    // Values are stored as strings, so the float default is formatted with Float.toString
	    // before it is shown.
	    if (key == null || key.equals("pref_key_txtsize")) {
	        String fsize1 = sharedPreferences.getString("pref_key_txtsize",
					Float.toString(dflts.getTxtsize()));
	        Preference prefFsize1 = findPreference("pref_key_txtsize");
	        prefFsize1.setSummary(fsize1);
	    }
	    if (key == null || key.equals("pref_key_txtsize2")) {
	        String fsize2 = sharedPreferences.getString("pref_key_txtsize2",
					Float.toString(dflts.getTxtsize2()));
	        Preference prefFsize2 = findPreference("pref_key_txtsize2");
	        prefFsize2.setSummary(fsize2);
	    }
	    if (key == null || key.equals("pref_key_txtsize3")) {
	        String fsize3 = sharedPreferences.getString("pref_key_txtsize3",
					Float.toString(dflts.getTxtsize3()));
	        Preference prefFsize3 = findPreference("pref_key_txtsize3");
	        prefFsize3.setSummary(fsize3);
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Set up a listener whenever a key changes, so change summaries to match
	    mPrefs.registerOnSharedPreferenceChangeListener(this);
	    // The listener only sees later changes, so this call fills the summaries from values that
	    // were saved before the screen appeared.
	    onSharedPreferenceChanged(mPrefs, null);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // This pairs with the registration in onResume, so no callbacks reach the screen while it
	    // is paused.
	    mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
}
