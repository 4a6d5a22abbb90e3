/*
 * Checks the card screen for a user with a reservation today: the name, card number, zero-padded
 * id, barcode image, next reservation, rank with its colour, reception number, news badge and the
 * buttons. Other cases cover a user without a reservation and reopening during loading. Three
 * failures that hide the reservation area are also covered: no login, a user the server does not
 * know, and an unreachable server.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.ReserveListActivity;

/** 4. 診察券 */
public class BarcodeActivityTest extends TestSupport {

	@Test
	public void showsCardReservationRankReceptionAndBadge() throws Exception {
		login(12);
		BarcodeActivity card = open(BarcodeActivity.class);
		assertEquals("山田 花子 様", text(card, R.id.userName));
		assertEquals("診察券番号：A-1024", text(card, R.id.medicalNo));
		// The user id is padded with zeros to ten digits, so 12 shows as 0000000012.
		assertEquals("0000000012", text(card, R.id.userid));
		assertNotNull(((ImageView) card.findViewById(R.id.barcodeImg)).getDrawable());
		// The reservation is dated day(0), and the telemedical check below relies on that.
		assertEquals(day(0), text(card, R.id.reserveDate));
		assertEquals("15:30", text(card, R.id.reserveTime));
		assertEquals("本院", text(card, R.id.reserveShopName));
		assertEquals("ゴールド会員", text(card, R.id.userRank));
		assertEquals(Color.parseColor("#DAA520"), ((ColorDrawable) card.findViewById(R.id.userRank).getBackground()).getColor());
		assertEquals("受付番号:5", text(card, R.id.acceptSeq));
		assertEquals("受付済", text(card, R.id.reserveState));
		assertEquals(View.VISIBLE, card.findViewById(R.id.acceptInfo).getVisibility());
		// お知らせタブにバッジ
		ViewGroup news = (ViewGroup) card.findViewById(R.id.bottom_btn3).getParent();
		assertEquals("2", ((TextView) news.getChildAt(1)).getText().toString());

		// 予約当日なので遠隔診療のページを開く
		click(card, R.id.telemedicalBtn);
		Intent tele = started();
		assertEquals(Intent.ACTION_VIEW, tele.getAction());
		assertEquals("https://clinic-app.example/telemedical", tele.getDataString());
		click(card, R.id.reserveListBtn);
		assertStarted(ReserveListActivity.class);
		// Reload starts the card screen again and finishes the current instance.
		click(card, R.id.reloadBtn);
		assertStarted(BarcodeActivity.class);
		assertTrue(card.isFinishing());
	}

	@Test
	public void cardReopenedWhileLoadingShowsOneError() throws Exception {
		login(12);
		reopenWhileLoading(BarcodeActivity.class);
	}

	@Test
	public void withoutReservationShowsNoReserveAndTelemedicalWarning() throws Exception {
		login(13);
		BarcodeActivity card = open(BarcodeActivity.class);
		assertEquals("佐藤 太郎 様", text(card, R.id.userName));
		assertEquals("", text(card, R.id.medicalNo));
		// With no reservation, the time field shows the no_reaserve text and the list button is
		// hidden.
		assertEquals(app.getString(R.string.no_reaserve), text(card, R.id.reserveTime));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveListBtn).getVisibility());
		assertEquals("", text(card, R.id.userRank));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.acceptInfo).getVisibility());
		// Without a reservation today, the telemedical button only warns and opens no page.
		click(card, R.id.telemedicalBtn);
		assertEquals(app.getString(R.string.warning_telemedical), dialogMessage());
	}

	@Test
	public void notLoggedInUnreachableOrRefusedShowsErrorLayout() throws Exception {
		// With no user logged in, the screen cannot load the customer and shows the generic error.
		BarcodeActivity card = open(BarcodeActivity.class);
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertTrue(dialogMessage().startsWith("お客様情報が取得できませんでした。"));

		// サーバーが知らない利用者: サーバーのメッセージ
		login(99);
		card = open(BarcodeActivity.class);
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals("お客様情報が見つかりません。", dialogMessage());
		// The id field is still filled when the server refuses the user.
		assertEquals("0000000099", text(card, R.id.userid));

		unreachable();
		card = open(BarcodeActivity.class);
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals(app.getString(R.string.err_connect), dialogMessage());
	}
}
