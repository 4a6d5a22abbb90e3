/*
 * Tests the news list and news detail screens, logged in as user 12 of clinic 1. Opening the list
 * must clear the badge counts both in preferences and on the server. Tapping a row must hand that
 * row's fields to the detail screen as Intent extras, and the detail test feeds such extras in
 * directly.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.NewsDetailActivity;
import jp.co.dratenix.r_kosho.activity.NewsListActivity;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/** 10. お知らせ一覧、11. お知らせ詳細 */
public class NewsTest extends TestSupport {

	@Test
	public void listClearsBadgesAndOpensDetail() throws Exception {
		login(12);
		// Badge 2 and total 5 are preset so the drop can be measured: after the list loads, badge
		// is 0 and the total has lost exactly those 2 (5 − 2 = 3).
		PreferencesAccess.writeInt(app, "badge", 2);
		PreferencesAccess.writeInt(app, "sum_badge", 5);
		NewsListActivity list = open(NewsListActivity.class);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("インフルエンザ予防接種", text(row(list, 0), R.id.newslist_name));
		assertEquals(day(-2), text(row(list, 0), R.id.newslist_date));
		assertEquals(0, PreferencesAccess.readInt(app, "badge"));
		assertEquals(3, PreferencesAccess.readInt(app, "sum_badge"));
		assertEquals(1, PreferencesAccess.readInt(app, "reload_flg"));
		// Asked with the same clinic 1 and user 12 as login, so the server's own count is checked,
		// not only the local copy.
		assertEquals("0", new DBA().getBadge(1, 0, 12).getString("badge"));

		// Row 0 is the entry checked above, so its title and date must come back unchanged as
		// extras.
		shadowOf(list.getListView()).performItemClick(0);
		Intent detail = started();
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("インフルエンザ予防接種", detail.getStringExtra("title"));
		assertEquals(day(-2), detail.getStringExtra("news_date"));
		assertEquals("予防接種の予約を受け付けています。", detail.getStringExtra("comment"));
		assertEquals("予約ページへ", detail.getStringExtra("link_title"));
		assertEquals("https://clinic-app.example/flu", detail.getStringExtra("link_url"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void listReopenedWhileLoadingShowsOneError() throws Exception {
		login(12);
		reopenWhileLoading(NewsListActivity.class);
	}

	@Test
	public void detailShowsNewsAndOpensLink() throws Exception {
		Intent intent = new Intent(app, NewsDetailActivity.class)
				.putExtra("title", "休診").putExtra("news_date", "2026/12/01").putExtra("comment", "本文")
				.putExtra("link_title", "詳細").putExtra("link_url", "https://clinic-app.example/info");
		NewsDetailActivity detail = open(NewsDetailActivity.class, intent);
		assertEquals("休診", text(detail, R.id.news_title));
		assertEquals("2026/12/01", text(detail, R.id.news_date));
		assertEquals("本文", text(detail, R.id.comment));
		assertEquals("詳細", text(detail, R.id.webBtn));
		click(detail, R.id.webBtn);
		assertEquals("https://clinic-app.example/info", started().getDataString());

		// The event goes straight to onKeyDown rather than through key dispatch, so only the
		// activity's own back handling is exercised.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertStarted(NewsListActivity.class);
		assertTrue(detail.isFinishing());

		// putExtra changes the same Intent and returns it, so every other extra stays and only
		// link_url becomes empty, which must leave the link button INVISIBLE.
		detail = open(NewsDetailActivity.class, intent.putExtra("link_url", ""));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.webBtn).getVisibility());
	}
}
