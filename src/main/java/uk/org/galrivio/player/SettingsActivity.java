package uk.org.galrivio.player;

import app.core.SettingsFragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Shows a typically-full window to display Settings.
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public boolean preferencesChanged = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Display the fragment as the main content. Uses a framework fragment
		// instead of the support package version.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(0)).commit();

		PlayerApplication.refresh();
	}

	@Override
	public final void onPause() {
		PlayerApplication.current = null;
		super.onPause();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A change to the storage location reloads the settings at once and does not mark a
		// pending reload. Every other key waits for onStop.
		if (key.equals("externalStorageLocation")) {
			// When the external storage location is changed we need to handle that immediately
			PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
			return;
		}

		preferencesChanged = true;
	}

	@Override
	public final void onStart() {
		// Cleared on each start, so onStop reloads only when a key changed after this start.
		preferencesChanged = false;
		super.onStart();
	}

	@Override
	public final void onStop() {
		// At most one reload per stop, however many keys changed.
		if (preferencesChanged) {
			PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
			preferencesChanged = false;
		}

		super.onStop();
	}

	@Override
	public final void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
