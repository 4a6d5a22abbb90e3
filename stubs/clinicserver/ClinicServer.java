/*
 * Stand-in for the clinic server, which cannot be had here. It serves the thirteen calls that
 * common.DBA makes (shared/API.md) over HTTP on 127.0.0.1, from its data file clinic_data.json:
 * credentials are checked, "today" comes from the clock (the file gives dates as days from today),
 * lists are grouped and summed here, and cancel, update and the badge clearing change its state
 * for the rest of the run. Unknown clinic or user and every refusal answer "NG".
 */
package clinicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicServer implements HttpHandler {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	private final JSONObject data;
	private final HttpServer server;

	/** Starts the server on a free port of 127.0.0.1. */
	public ClinicServer() throws IOException, JSONException {
		try (InputStream in = ClinicServer.class.getResourceAsStream("clinic_data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The base address to give DBA as dba.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject reply;
		try {
			synchronized (this) {
				reply = call(path.substring(path.lastIndexOf('/') + 1), params);
			}
		} catch (JSONException | RuntimeException e) {
			reply = null;
		}
		byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject call(String method, Map<String, String> p) throws JSONException {
		JSONObject clinic = find(data.getJSONArray("clinics"), "clinic_id", p.get("clinic_id"));
		if (clinic == null) {
			return ng();
		}
		int group = clinic.getInt("group");
		JSONObject ok = new JSONObject().put("ret", "OK");
		switch (method) {
		case "getAnnounce":
			if (clinic.has("app_version") && older(p.get("version"), clinic.getString("app_version"))) {
				return new JSONObject().put("ret", "MSG").put("data", clinic.getJSONObject("notice"));
			}
			return ok;
		case "getAllClinic":
			JSONArray clinics = new JSONArray();
			for (JSONObject c : list(data.getJSONArray("clinics"))) {
				if (c.getInt("group") == group) {
					clinics.put(new JSONObject().put("clinic_id", c.getInt("clinic_id")).put("name", c.getString("name")));
				}
			}
			return ok.put("clinicList", clinics);
		case "getEtcMenu":
			List<JSONObject> menu = list(clinic.getJSONArray("menu"));
			menu.sort(Comparator.comparingInt(m -> m.optInt("idx")));
			for (JSONObject m : menu) {
				m.put("clinic_id", clinic.getInt("clinic_id"));
			}
			return ok.put("data", new JSONArray(menu));
		case "login":
			for (JSONObject u : list(data.getJSONArray("users"))) {
				if (u.getInt("group") == group && u.getString("mail").equals(p.get("mail"))
						&& u.getString("pwd").equals(p.get("pwd"))) {
					u.put("regid", p.get("regid"));
					return ok.put("data", new JSONObject().put("user_id", u.getInt("user_id"))
							.put("mail", u.getString("mail")).put("pwd", u.getString("pwd"))
							.put("badge_num", u.getInt("badge")));
				}
			}
			return ng();
		}

		JSONObject user = find(data.getJSONArray("users"), "user_id", p.get("user_id"));
		if (user == null || user.getInt("group") != group) {
			return ng().put("msg", "お客様情報が見つかりません。");
		}
		List<JSONObject> future = future(user);
		switch (method) {
		case "getNextReserve":
			JSONObject card = new JSONObject();
			for (String key : new String[] {"user_name", "medical_no", "special_text", "special_bg_color",
					"telemedical_flg", "telemedical_url"}) {
				card.put(key, user.get(key));
			}
			JSONObject next = future.isEmpty() ? new JSONObject() : future.get(0);
			boolean today = next.optInt("day", -1) == 0;
			card.put("shop_name", next.optString("shop_name"))
					.put("reserve_date", next.has("day") ? date(next.getInt("day")) : "")
					.put("reserve_time", next.optString("time"))
					.put("reserve_today_flg", today ? 1 : 0)
					.put("accept_seq", today ? next.optInt("accept_seq") : 0)
					.put("status_name", today ? next.optString("status_name") : "")
					.put("update_date", today && next.has("update_time") ? date(0) + " " + next.getString("update_time") : "");
			return ok.put("data", card);
		case "getBadge":
			return ok.put("badge", String.valueOf(user.getInt("badge")));
		case "updateMyData":
			String mail = p.get("mail");
			for (JSONObject u : list(data.getJSONArray("users"))) {
				if (u.getInt("group") == group && u != user && u.getString("mail").equals(mail)) {
					return ng();
				}
			}
			user.put("mail", mail);
			if (!p.get("pwd").isEmpty()) {
				user.put("pwd", p.get("pwd"));
			}
			return ok;
		case "getNewsAndClearBadge":
			user.put("badge", 0);
			List<JSONObject> news = list(new JSONArray(clinic.getJSONArray("news").toString()));
			news.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("day")).reversed());
			for (JSONObject n : news) {
				n.put("news_date", date((Integer) n.remove("day")));
			}
			return ok.put("data", new JSONArray(news));
		case "getPaymentAccount":
			JSONArray payments = group(user.getJSONArray("accounts"), "account_date", "account_hist_data",
					"account_id", "shop_name", "treatment", "amount");
			for (JSONObject day : list(payments)) {
				int total = 0;
				for (JSONObject item : list(day.getJSONArray("account_hist_data"))) {
					total += item.getInt("amount");
				}
				day.put("total_amount", total);
			}
			return ok.put("data", payments);
		case "getPoint":
			int sum = 0;
			for (JSONObject point : list(user.getJSONArray("points"))) {
				sum += point.getInt("point");
			}
			return ok.put("point_sum", sum).put("data", group(user.getJSONArray("points"), "point_day", "point_data",
					"point", "point_time", "remarks"));
		case "getFutureReserve":
			JSONArray reserves = new JSONArray();
			for (JSONObject r : future) {
				reserves.put(new JSONObject().put("r_id", r.getInt("r_id")).put("date", date(r.getInt("day")))
						.put("start_time", r.getString("time")).put("s_name", r.getString("s_name"))
						.put("is_cancel", r.getInt("day") > 0 ? 1 : 0));
			}
			return ok.put("data", reserves);
		case "getAccount":
			return ok.put("data", group(user.getJSONArray("accounts"), "account_date", "account_hist_data",
					"shop_name", "treatment"));
		case "reserveCancel":
			JSONArray all = user.getJSONArray("reserves");
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				if (String.valueOf(r.getInt("r_id")).equals(p.get("r_id")) && r.getInt("day") > 0
						&& date(r.getInt("day")).equals(p.get("date")) && r.getString("time").equals(p.get("time"))) {
					all.remove(i);
					return ok;
				}
			}
			return ng();
		}
		return null;
	}

	private static JSONObject ng() throws JSONException {
		return new JSONObject().put("ret", "NG");
	}

	/** The item whose key holds the given number, or null. */
	private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
		for (JSONObject item : list(items)) {
			if (String.valueOf(item.getInt(key)).equals(value)) {
				return item;
			}
		}
		return null;
	}

	/** The objects of an array, in order (the objects themselves, not copies). */
	private static List<JSONObject> list(JSONArray items) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			list.add(items.getJSONObject(i));
		}
		return list;
	}

	/** The user's reservations from today on, earliest first. */
	private static List<JSONObject> future(JSONObject user) throws JSONException {
		List<JSONObject> future = new ArrayList<JSONObject>();
		for (JSONObject r : list(user.getJSONArray("reserves"))) {
			if (r.getInt("day") >= 0) {
				future.add(r);
			}
		}
		future.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("day")).thenComparing(r -> r.optString("time")));
		return future;
	}

	/** Groups the items by their day, newest first, copying the given fields of each. */
	private static JSONArray group(JSONArray items, String dateKey, String listKey, String... fields) throws JSONException {
		TreeMap<Integer, JSONObject> days = new TreeMap<Integer, JSONObject>(Collections.reverseOrder());
		for (JSONObject item : list(items)) {
			int day = item.getInt("day");
			if (!days.containsKey(day)) {
				days.put(day, new JSONObject().put(dateKey, date(day)).put(listKey, new JSONArray()));
			}
			JSONObject row = new JSONObject();
			for (String field : fields) {
				row.put(field, item.get(field));
			}
			days.get(day).getJSONArray(listKey).put(row);
		}
		return new JSONArray(days.values());
	}

	private static String date(int daysFromToday) {
		return LocalDate.now().plusDays(daysFromToday).format(DATE);
	}

	/** Whether the dotted version a is older than b. */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length ? Integer.parseInt(x[i]) : 0;
			int v = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (u != v) {
				return u < v;
			}
		}
		return false;
	}
}
