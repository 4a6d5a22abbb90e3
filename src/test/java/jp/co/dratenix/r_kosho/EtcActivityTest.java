/*
 * Checks that each of the seven menu rows on the etc screen does what its type asks. A row may
 * open a web page, open a signed questionnaire link, open another screen, or ask before logging
 * out. A second test covers reopening the screen while it is loading.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowListView;

import jp.co.dratenix.r_kosho.activity.EtcActivity;
import jp.co.dratenix.r_kosho.activity.MainActivity;
import jp.co.dratenix.r_kosho.activity.MyEditActivity;
import jp.co.dratenix.r_kosho.activity.PaymentAccountHistActivity;
import jp.co.dratenix.r_kosho.activity.SelectClinicActivity;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.common.Util;

/** 12. その他メニュー */
public class EtcActivityTest extends TestSupport {

	@Test
	public void eachMenuTypeOpensItsTarget() throws Exception {
		login(12);
		EtcActivity etc = open(EtcActivity.class);
		assertEquals(7, etc.getListAdapter().getCount());
		assertEquals("ホームページ", text(row(etc, 0), R.id.name));
		ShadowListView menu = shadowOf(etc.getListView());

		// Rows are clicked in server order, and the trailing comments give each row's menu type.
		menu.performItemClick(0); // type 1
		assertEquals("https://clinic-app.example/home", started().getDataString());
		menu.performItemClick(1); // type 20
		assertEquals("https://clinic-app.example/blog", started().getDataString());
		menu.performItemClick(2); // type 5
		// The expected signature comes from Util.makeSignature over clinic_id and user_id, the
		// same two values in the query string, so it matches only if the screen signs exactly
		// these.
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("clinic_id", "1");
		signed.put("user_id", "12");
		Intent page = started();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://clinic-app.example/reserve/questionnaire?user_id=12&clinic_id=1&signature="
				+ Util.makeSignature(signed), page.getDataString());
		menu.performItemClick(3); // type 21
		assertStarted(PaymentAccountHistActivity.class);
		menu.performItemClick(4); // type 2
		assertStarted(MyEditActivity.class);
		menu.performItemClick(5); // type 3
		assertStarted(SelectClinicActivity.class);

		menu.performItemClick(6); // type 99: 確認してからログアウト
		// The logout row starts nothing until the confirm dialog is answered.
		assertNull(started());
		assertEquals(app.getString(R.string.msg_logout), dialogMessage());
		clickYes();
		// Confirming resets status to 0, returns to the top screen and finishes the menu screen.
		assertEquals(0, PreferencesAccess.readInt(app, "status"));
		assertStarted(MainActivity.class);
		assertTrue(etc.isFinishing());
	}

	@Test
	public void menuReopenedWhileLoadingShowsOneError() throws Exception {
		login(12);
		reopenWhileLoading(EtcActivity.class);
	}
}
