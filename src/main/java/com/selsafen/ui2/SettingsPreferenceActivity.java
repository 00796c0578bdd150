/*
 * Shows the app's settings screen. The activity gives the action bar an up arrow and the theme
 * color, then puts a SettingsFragment into its content area. The fragment loads the preferences
 * from an XML resource and keeps the echo canceler list's summary matched to its chosen entry. It
 * does this both through a change listener on that list and through a shared-preferences listener
 * that is active only while the fragment is resumed. Choosing a value also sets
 * AppConfig.muteFlag.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.imoplushd.demo.R;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.MiscUtils;

/**
 * Hosts SettingsFragment as the whole content view and keeps the most recently created instance in
 * the static activity field until it is destroyed.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

	static Activity activity;
	SharedPreferences preferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable( new ColorDrawable(MiscUtils.getThemeColor()));
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
		activity = this;
	}

	@Override
	protected void onDestroy() {
		activity = null;
		super.onDestroy();
	}

	public static final class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Sets the echo canceler summary by using the stored value, parsed as an integer, as an
		 * index into the entries. For example, a stored "2" shows entries[2], and with nothing
		 * stored it shows entries[1]. Every stored value must therefore be a decimal index within
		 * the entries array. The isAdded check skips the update while the fragment has no
		 * activity.
		 */
		private void updateSummary() {
			if (isAdded()) {
				ListPreference list = (ListPreference) findPreference(AppConfig.echoCancelerKey);

				if (list.getValue() == null) {
					list.setSummary(list.getEntries()[1]);
				} else {
					list.setSummary(list.getEntries()[Integer.parseInt(list
							.getValue())]);
				}

			}
		}

		@Override
		public final void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The preferences must be loaded before the findPreference calls below, or those
			// lookups find nothing.
			addPreferencesFromResource(R.xml.setting_preference);

			((ListPreference) findPreference(AppConfig.echoCancelerKey))
					.setOnPreferenceChangeListener(
							new Preference.OnPreferenceChangeListener() {

								@Override
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									// Any new echo canceler choice sets the shared muteFlag before
									// the summary changes.
									AppConfig.muteFlag = true;
									ListPreference list = (ListPreference) preference;
									// Finds where the new value sits among the entry values. With
									// values {"0","1","2"} and new value "1", index becomes 1. If
									// nothing matches, index stays 0 and the first entry is shown.
									int index = 0;
									for (int i = 0; i < list.getEntryValues().length; i++) {
										if (list.getEntryValues()[i].equals(newValue
												.toString())) {
											index = i;
											break;
										}
									}
									preference.setSummary(list.getEntries()[index]);
									// Returning true lets the preference store the new value.
									return true;
								}
							});

			// Shows the summary for the already stored value as soon as the screen is built.
			updateSummary();
		}

		@Override
		public final void onPause() {
			// Unregistering here pairs with the registration in onResume, so the fragment hears
			// preference changes only while it is resumed.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public final void onResume() {
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			super.onResume();
		}

		@Override
		public final void onSharedPreferenceChanged(
				final SharedPreferences sharedPreferences, final String key) {

			// Any changed key refreshes the echo canceler summary, not just that preference's own
			// key.
			updateSummary();

		}
	}
}
