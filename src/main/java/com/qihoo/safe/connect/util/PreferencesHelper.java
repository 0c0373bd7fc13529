/*
 * Reads and writes single values in SharedPreferences files. The Connect variants fix the file
 * name to "connect" and delegate to the general methods, which take the file name as a parameter.
 * Every access goes through getPreferences, which adds MODE_MULTI_PROCESS. Every write calls
 * commit(), so the value is on disk when the put returns.
 */
package com.qihoo.safe.connect.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	public static SharedPreferences getPreferences(Context context, String name, int mode) {
		// Callers pass mode 0, which becomes MODE_PRIVATE with MODE_MULTI_PROCESS added; the
		// framework then reloads the file when another process of the app has changed it.
		return context.getSharedPreferences(name, mode | Context.MODE_MULTI_PROCESS);
	}

	public static String getConnectString(Context context, String key, String defValue) {
		return getString(context, "connect", key, defValue);
	}

	public static void putConnectString(Context context, String key, String value) {
		putString(context, "connect", key, value);
	}

	public static int getConnectInt(Context context, String key, int defValue) {
		return getInt(context, "connect", key, defValue);
	}

	public static void putConnectInt(Context context, String key, int value) {
		putInt(context, "connect", key, value);
	}

	public static boolean getConnectBoolean(Context context, String key, boolean defValue) {
		return getBoolean(context, "connect", key, defValue);
	}

	public static void putConnectBoolean(Context context, String key, boolean value) {
		putBoolean(context, "connect", key, value);
	}

	public static long getConnectLong(Context context, String key, long defValue) {
		return getLong(context, "connect", key, defValue);
	}

	public static void putConnectLong(Context context, String key, long value) {
		putLong(context, "connect", key, value);
	}

	public static String getString(Context context, String file, String key, String defValue) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		// A getter throws ClassCastException if the key was stored with another type, e.g. reading
		// with getInt a key written by putString.
		return preferences.getString(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public static void putString(Context context, String file, String key, String value) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit() writes synchronously, blocking the calling thread until the disk write ends;
		// its boolean result is not checked, so a failed write leaves no trace here.
		editor.commit();
	}

	public static int getInt(Context context, String file, String key, int defValue) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		return preferences.getInt(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public static void putInt(Context context, String file, String key, int value) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		return preferences.getBoolean(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public static void putBoolean(Context context, String file, String key, boolean value) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static long getLong(Context context, String file, String key, long defValue) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		return preferences.getLong(key, defValue);
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void putLong(Context context, String file, String key, long value) {
		SharedPreferences preferences = getPreferences(context, file, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
