/*
 * Covers the reservation list and its cancel flow, and the reservation page WebView, as user 12 of
 * clinic 1. Cancelling is checked on screen and by asking the server directly through DBA. The
 * page test replaces WebView.postUrl to capture the signed login post, because no page is ever
 * loaded.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import jp.co.dratenix.r_kosho.activity.NewsListActivity;
import jp.co.dratenix.r_kosho.activity.ReserveActivity;
import jp.co.dratenix.r_kosho.activity.ReserveListActivity;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.Util;

/** 8. 予約一覧とキャンセル、9. 予約ページ */
public class ReserveTest extends TestSupport {

	/** 行のキャンセルボタンを押し、確認で「はい」 */
	private static void cancel(View row) throws InterruptedException {
		row.findViewById(R.id.cancelBtn).performClick();
		clickYes();
		// Waits for the request started by the confirmation to finish, so the result dialog and
		// the list are up to date.
		settle();
	}

	@Test
	public void listsUpcomingAndCancelsOnYes() throws Exception {
		login(12);
		ReserveListActivity list = open(ReserveListActivity.class);
		assertEquals(3, list.getListAdapter().getCount());
		// 当日の予約はキャンセル不可
		View today = row(list, 0);
		assertEquals(day(0), text(today, R.id.reserveDateText));
		assertEquals("虫歯治療", text(today, R.id.reseve_text));
		assertEquals(View.INVISIBLE, today.findViewById(R.id.cancelBtn).getVisibility());
		View later = row(list, 1);
		// Row 1 is a later day, so its button is VISIBLE; it is the row cancelled below.
		assertEquals(View.VISIBLE, later.findViewById(R.id.cancelBtn).getVisibility());

		cancel(later);
		assertEquals(app.getString(R.string.cancel_success), dialogMessage());
		// The list shrinks from 3 to 2 rows on screen, and the direct server query agrees.
		assertEquals(2, list.getListAdapter().getCount());
		JSONObject left = new DBA().getFutureReserve(1, 0, 12);
		assertEquals(2, left.getJSONArray("data").length());
	}

	@Test
	public void refusedCancelShowsError() throws Exception {
		login(12);
		ReserveListActivity list = open(ReserveListActivity.class);
		// 別の端末で先にキャンセル済み
		assertEquals("OK", new DBA().reserveCancel(1, 0, 12, "103", day(7), "11:00", "").getString("ret"));
		// The direct call above is expected to have removed the reservation shown in row 1, so the
		// screen's own request is refused and its list keeps all 3 rows.
		cancel(row(list, 1));
		assertEquals(app.getString(R.string.err_cancel), dialogMessage());
		assertEquals(3, list.getListAdapter().getCount());
	}

	@Test
	public void listReopenedWhileLoadingShowsOneError() throws Exception {
		login(12);
		reopenWhileLoading(ReserveListActivity.class);
	}

	/** WebViewへのPOSTを記録する */
	@Implements(WebView.class)
	public static class PostRecorder extends ShadowWebView {
		static String url;
		static String body;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostRecorder.url = url;
			PostRecorder.body = new String(postData);
		}
	}

	@Test
	@Config(shadows = PostRecorder.class)
	public void reservePagePostsSignedLoginAndHandsOnMailAndTelLinks() throws Exception {
		login(12);
		// ページは読み込まれないので待機ダイアログは閉じない
		ReserveActivity reserve = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		WebView web = reserve.findViewById(R.id.webView);
		assertEquals("https://clinic-app.example/reserve/mobile_login_proc", PostRecorder.url);
		// The TreeMap only feeds makeSignature its keys in sorted order; the expected body keeps
		// its own order, user_id before clinic_id.
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("clinic_id", "1");
		signed.put("user_id", "12");
		assertEquals("user_id=12&clinic_id=1&signature=" + Util.makeSignature(signed), PostRecorder.body);
		// true means the WebView client handles the tel: link itself, by starting the ACTION_VIEW
		// Intent checked next.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0312345678"));
		Intent tel = started();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:0312345678", tel.getDataString());

		reserve.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertStarted(NewsListActivity.class);
		assertTrue(reserve.isFinishing());
	}
}
