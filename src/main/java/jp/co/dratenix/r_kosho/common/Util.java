/*
 * Holds stateless helpers: one returns the installed version name, the other a SHA-256 signature
 * over sorted parameters.
 */
package jp.co.dratenix.r_kosho.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 共通処理<br>
 */
public class Util {

	/**
	 * アプリのバージョン名（取得できないときは空文字）
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * シグネチャ生成<br>
	 * キー順に並んだパラメーターを「key=value&amp;key=value」とつなげたSHA-256（16進小文字）
	 */
	public static String makeSignature(TreeMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		// TreeMap iterates in ascending key order, so the same parameters give the same text
		// however they were inserted; for example, {user_id=12, clinic_id=1} becomes
		// clinic_id=1&user_id=12.
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are appended raw, not URL-encoded, and a null value appears as the
			// text null.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros and treats each byte as unsigned, so every byte gives
				// two characters and the result is 64 long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
