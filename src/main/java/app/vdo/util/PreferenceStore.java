/*
 * Wraps the private com_ralronia_aegis preferences file for boolean flags. getInstance builds a
 * new wrapper on each call. The platform returns the same SharedPreferences object for one name
 * within a process.
 */
package app.vdo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences, kept in one SharedPreferences file.
 */
final class PreferenceStore {

	private final SharedPreferences preferences;

	private PreferenceStore(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
	}

	static PreferenceStore getInstance(Context context) {
		return new PreferenceStore(context);
	}

	boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	void putBoolean(String key, boolean value) {
		// apply updates memory at once and writes to disk in the background, so a following
		// getBoolean already sees the value.
		preferences.edit().putBoolean(key, value).apply();
	}
}
