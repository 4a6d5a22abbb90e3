/*
 * Sends each clinic-server request as a form-encoded UTF-8 POST and parses the reply body as a
 * JSON object. Every public method only names the API and lays out its parameters as name/value
 * pairs for post. post builds the body, picks the base URL (the dba.url system property if set,
 * else the default), writes the request and reads the reply. Callers must treat null as failure of
 * any kind. No state is shared between calls, since each one opens its own connection.
 */
package jp.co.dratenix.r_kosho.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * クリニックサーバーとの通信クラス<br>
 * 各APIに「&lt;dba.url&gt;/メソッド名」でパラメーターをPOSTし、応答のJSONを返す。
 * 通信エラー・HTTPエラー・JSONでない応答のときはnullを返す<br>
 */
public class DBA {
	/** 接続先（システムプロパティ dba.url で変更可） */
	private static final String DEFAULT_URL = "https://clinic-app.example/reserve/api";

	public JSONObject getAnnounce(int clinicId, String version) {
		return post("getAnnounce", "clinic_id", clinicId, "version", version);
	}

	public JSONObject getAllClinic(int clinicId) {
		return post("getAllClinic", "clinic_id", clinicId);
	}

	public JSONObject login(int clinicId, String mail, String pwd, String regid) {
		return post("login", "clinic_id", clinicId, "mail", mail, "pwd", pwd, "regid", regid);
	}

	public JSONObject getEtcMenu(int clinicId, int branchId) {
		return post("getEtcMenu", "clinic_id", clinicId, "branch_id", branchId);
	}

	public JSONObject getNextReserve(int clinicId, int branchId, int userId) {
		return post("getNextReserve", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getBadge(int clinicId, int branchId, int userId) {
		return post("getBadge", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject updateMyData(int clinicId, int userId, String mail, String pwd) {
		return post("updateMyData", "clinic_id", clinicId, "user_id", userId, "mail", mail, "pwd", pwd);
	}

	public JSONObject getNewsAndClearBadge(int clinicId, int branchId, int userId) {
		return post("getNewsAndClearBadge", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getPaymentAccount(int clinicId, int userId) {
		return post("getPaymentAccount", "clinic_id", clinicId, "user_id", userId);
	}

	public JSONObject getPoint(int clinicId, int branchId, int userId) {
		return post("getPoint", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getFutureReserve(int clinicId, int branchId, int userId) {
		return post("getFutureReserve", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getAccount(int clinicId, int branchId, int userId) {
		return post("getAccount", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject reserveCancel(int clinicId, int branchId, int userId, String reserveId,
			String date, String time, String roomCode) {
		return post("reserveCancel", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId,
				"r_id", reserveId, "date", date, "time", time, "room_code", roomCode);
	}

	/**
	 * POST送信<br>
	 * @param params 名前と値を交互に並べたもの。値がnullのときは空で送る
	 */
	private JSONObject post(String method, Object... params) {
		try {
			StringBuilder body = new StringBuilder();
			// Steps by two because params alternates names and values; an odd count makes params[i
			// + 1] throw, which the catch below turns into null.
			for (int i = 0; i < params.length; i += 2) {
				// The separator goes before every pair but the first, so no leading or trailing &
				// appears.
				if (i > 0) {
					body.append('&');
				}
				// For example, ("clinic_id", 3, "version", null) becomes clinic_id=3&version=
				// because the null value is sent as empty text.
				String value = params[i + 1] == null ? "" : String.valueOf(params[i + 1]);
				// Only values are URL-encoded; names are appended as given, so they must already
				// be form-safe.
				body.append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			// The property is read on every call, so a new dba.url takes effect on the next
			// request.
			URL url = new URL(System.getProperty("dba.url", DEFAULT_URL) + "/" + method);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The output stream is closed before the response code is asked for, which ends the
			// request body.
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, including other 2xx codes, gives null without reading the
			// body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				// A body that is not a JSON object throws JSONException, which is caught below as
				// null.
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Connection, I/O and parse failures all end here, so callers cannot tell them apart.
			e.printStackTrace();
			return null;
		}
	}
}
