/*
 * Reads and writes app settings as ints and strings in one private SharedPreferences file, which
 * is opened afresh on each call. Reads of an unset key give 0 or an empty string rather than null.
 */
package jp.co.dratenix.r_kosho.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定値（ログイン状態、選択中のクリニックなど）の読み書き<br>
 */
public class PreferencesAccess {
	private static final String PREF_NAME = "r_kosho";

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** 未設定のときは0 */
	public static int readInt(Context context, String key) {
		return pref(context).getInt(key, 0);
	}

	public static void writeInt(Context context, String key, int value) {
		// commit writes synchronously, so the value is stored before this method returns.
		pref(context).edit().putInt(key, value).commit();
	}

	/** 未設定のときは空文字 */
	public static String readStr(Context context, String key) {
		return pref(context).getString(key, "");
	}

	public static void writeStr(Context context, String key, String value) {
		pref(context).edit().putString(key, value).commit();
	}
}
