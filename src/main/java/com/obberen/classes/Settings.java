/*
 * Holds the app's settings in one shared object. Account, sharing and delivery state comes from an
 * EncryptedSharedPreferences file. The user's display and sharing choices come from the default
 * shared preferences. The private constructor opens the encrypted file with an AES256-GCM master
 * key and then loads every field through read(). Callers change the public fields and then call
 * save() or savePublicSharing() to persist them. getInstanceInitialize must run with a Context
 * before getInitializedInstance returns anything but null.
 */
package com.obberen.classes;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class Settings
{
	private final String TAG = "Settings";
	/**
	 * Name of the encrypted file; with a different name read() would find no keys and every field
	 * would take its fallback value.
	 */
	private static final String PREFS_NAME = "MyPrefsFile_2";

	/**
	 * Fields prefixed preferences_ map to the keys used in read(), save() and savePublicSharing();
	 * runtime_preferences_ fields are recomputed from the default store on each read() and never
	 * written by this class.
	 */
	public boolean preferences_isLoggedIn;
	public String preferences_account_GUID;
	public int preferences_account_ID;
	public String preferences_account_name;
	public String preferences_account_email;
	public String preferences_firebaseToken;
	public boolean preferences_isUsageHintsNeverShown;
	public boolean preferences_publicSharing_isEnabled;
	public String preferences_publicSharing_uniqueName;
	public String preferences_publicSharing_mode;
	public String preferences_publicSharing_aboutMe;
	public int preferences_delivery_remaining_orders;
	public boolean preferences_sharing_isOngoing;
	public boolean preferences_sharing_isPendingStop;
	public boolean preferences_sharing_backgroundHintsDone;
	public boolean runtime_preferences_contact_show_battery;
	public boolean runtime_preferences_contact_avatar_circle;
	public int runtime_preferences_sharing_update_interval_minutes;
	public int runtime_preferences_sharing_track_smallest_distance_meters;
	public int runtime_preferences_sharing_tail_length;
	/**
	 * Neither pending-change flag is loaded or persisted here, so each starts false in a new
	 * instance.
	 */
	public boolean runtime_pending_change_rebuild_all_avatars;
	public boolean runtime_pending_change_sharing_update_interval_minutes;


	/**
	 * Null when creating the encrypted file failed. save() and savePublicSharing() check for that;
	 * the other accessors do not.
	 */
	private SharedPreferences sharedPreferences; // encrypted



////////////////////////
	private Settings(Context context)
	{
		// If key creation or file opening throws, read() is skipped, sharedPreferences stays null
		// and every field keeps its Java default (false, 0, null) rather than the fallbacks read()
		// supplies.
		try
		{
			// Preference names use AES256-SIV, which is deterministic, so the same key name always
			// maps to the same stored entry; values use AES256-GCM.
			sharedPreferences = EncryptedSharedPreferences.create(
					context,
					PREFS_NAME,
					new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
							.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
							.build(),
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
			// Runs only after the encrypted store was created, because read() uses
			// sharedPreferences without a null check.
			read(context);
		}
		catch(Exception e)
		{
			Log.e(TAG, e);
		}
	}
	/**
	 * Creates the instance on the first call only; a Context passed later is ignored, so storage
	 * is read once per process unless read() is called again.
	 */
	public static Settings getInstanceInitialize(Context context)
	{
		if( single_instance == null)
		{
			single_instance = new Settings(context);
		}
		return single_instance;
	}
	/**
	 * Returns null until getInstanceInitialize has run; Track.recordPointAndCut calls through it
	 * and depends on that order.
	 */
	public static Settings getInitializedInstance()
	{
		return single_instance;
	}
	private static Settings single_instance;
//////////////////////////////////////////////////////

	void read(Context context)
	{
		// Missing keys take the second argument. A fresh install is logged out, with empty account
		// strings and ID 0. Usage hints are still to be shown, and the delivery count comes from
		// Consts.
		Log.i(TAG, "read");
		preferences_isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);
		preferences_account_GUID = sharedPreferences.getString("account_GUID", "");
		preferences_account_ID = sharedPreferences.getInt("account_ID", 0);
		preferences_account_name = sharedPreferences.getString("account_name", "");
		preferences_account_email = sharedPreferences.getString("account_email", "");
		preferences_firebaseToken = sharedPreferences.getString("firebaseToken", "");
		preferences_isUsageHintsNeverShown = sharedPreferences.getBoolean("isUsageHintsNeverShown", true);

		preferences_publicSharing_isEnabled = sharedPreferences.getBoolean("publicSharing_isEnabled", false);
		preferences_publicSharing_mode = sharedPreferences.getString("publicSharing_mode", "");
		preferences_publicSharing_uniqueName = sharedPreferences.getString("publicSharing_uniqueName", "");
		preferences_publicSharing_aboutMe = sharedPreferences.getString("publicSharing_aboutMe", "");
		preferences_delivery_remaining_orders = sharedPreferences.getInt("delivery_remaining_orders", Consts.C_DELIVERY_REMAINING_ORDERS);
		preferences_sharing_isOngoing = sharedPreferences.getBoolean("sharing_ongoing", false);
		preferences_sharing_isPendingStop =  sharedPreferences.getBoolean("sharing_pending_stop", false);
		preferences_sharing_backgroundHintsDone =  sharedPreferences.getBoolean("sharing_background_hints_done_1", false);

		if( preferences_sharing_isPendingStop)
			Log.w(TAG, "sharing PendingStop = TRUE !!!");


		// -----------------------------------------------------
		// read settings by user
		runtime_preferences_sharing_update_interval_minutes = Consts.default_sharing_update_interval_minutes;
		// The three sharing values start at their Consts defaults so they keep them when the
		// parsing below fails.
		runtime_preferences_sharing_track_smallest_distance_meters = Consts.default_sharing_track_smallest_distance_meters;
		runtime_preferences_sharing_tail_length = Consts.default_sharing_tail_length;
		// These options are unencrypted and the three numeric ones are stored as strings, so the
		// defaults are turned into strings and a missing key parses back to the same number.
		final SharedPreferences sharedPrefs_builtIn = PreferenceManager.getDefaultSharedPreferences(context);
		runtime_preferences_contact_show_battery = sharedPrefs_builtIn.getBoolean("preference_contact_show_battery", true);
		runtime_preferences_contact_avatar_circle = sharedPrefs_builtIn.getBoolean("preference_contact_avatar_circle", false);
		String preference_update_interval_minutes_default = String.valueOf(runtime_preferences_sharing_update_interval_minutes);
		String preference_track_smallest_distance_meters_default = String.valueOf(runtime_preferences_sharing_track_smallest_distance_meters);
		String preference_tail_length_default = String.valueOf(runtime_preferences_sharing_tail_length);
		String preference_update_interval_minutes_text = sharedPrefs_builtIn.getString("preference_update_interval_minutes", preference_update_interval_minutes_default);
		// The smallest track distance is read from key preference_update_interval_meters.
		String preference_track_smallest_distance_meters_text = sharedPrefs_builtIn.getString("preference_update_interval_meters", preference_track_smallest_distance_meters_default);
		String preference_tail_length_text = sharedPrefs_builtIn.getString("preference_tail_length", preference_tail_length_default);
		// Parsing stops at the first bad string: minutes text "abc" leaves all three at their
		// defaults, while a bad tail text alone keeps the parsed minutes and meters.
		try
		{
			runtime_preferences_sharing_update_interval_minutes = Integer.parseInt(preference_update_interval_minutes_text);
			runtime_preferences_sharing_track_smallest_distance_meters = Integer.parseInt(preference_track_smallest_distance_meters_text);
			runtime_preferences_sharing_tail_length = Integer.parseInt(preference_tail_length_text);
		}
		catch(Exception e)
		{
			Log.e(TAG, e);
		}
	}

	/**
	 * Persists only the five login and account fields through apply(), which writes asynchronously
	 * and reports no failure; other keys loaded by read() are left as they are.
	 */
	void save()
	{
		SharedPreferences prefs = sharedPreferences;
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isLoggedIn", preferences_isLoggedIn);
			editor.putString("account_GUID", preferences_account_GUID);
			editor.putInt("account_ID", preferences_account_ID);
			editor.putString("account_name", preferences_account_name);
			editor.putString("account_email", preferences_account_email);
			editor.apply();
		}
		else
		{
			Log.e(TAG, "can't save!");
		}
	}

	/**
	 * The null check has to come first because getSharedPreferencesEditor would otherwise call
	 * edit() on null.
	 */
	void savePublicSharing()
	{
		if (sharedPreferences == null)
		{
			Log.e(TAG, "can't save!");
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean("publicSharing_isEnabled", preferences_publicSharing_isEnabled);
		editor.putString("publicSharing_uniqueName", preferences_publicSharing_uniqueName);
		editor.putString("publicSharing_mode", preferences_publicSharing_mode);
		editor.putString("publicSharing_aboutMe", preferences_publicSharing_aboutMe);
		editor.putInt("delivery_remaining_orders", preferences_delivery_remaining_orders);
		editor.apply();
	}

	public SharedPreferences getSharedPreferences()
	{
		return sharedPreferences;
	}
	/**
	 * Each call returns a new Editor; nothing is stored until the caller applies or commits it.
	 */
	public SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return sharedPreferences.edit();
	}


	/**
	 * A tail length of 2 selects C_TAIL_MODE_LENGTH_2; every other value, 0 or 3 included, selects
	 * C_TAIL_MODE_LENGTH_1.
	 */
	public int getMaxNumberOfSegmentsInTailMode()
	{
		if( runtime_preferences_sharing_tail_length == 2) return Consts.C_TAIL_MODE_LENGTH_2;

		return Consts.C_TAIL_MODE_LENGTH_1;
	}
}
