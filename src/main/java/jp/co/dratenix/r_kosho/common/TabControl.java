/*
 * Implements the tab and badge behaviour shared by ActivityBase and ListActivityBase. A tab click
 * is dispatched on the clicked view's id to a target screen. open then starts that screen and
 * finishes the current one, unless the target is already the screen shown, so the previous tab
 * screen does not stay behind it. The badge is drawn on the bottom_btn3 button, the same id that
 * opens the news list.
 */
package jp.co.dratenix.r_kosho.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.readystatesoftware.viewbadger.BadgeView;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.EtcActivity;
import jp.co.dratenix.r_kosho.activity.NewsListActivity;
import jp.co.dratenix.r_kosho.activity.PointActivity;
import jp.co.dratenix.r_kosho.activity.ReserveActivity;
import jp.co.dratenix.r_kosho.activity.ScheduleActivity;

/**
 * ActivityBaseとListActivityBaseのタブ・バッジ制御（IF_Tabのタブ種別に対応）<br>
 */
class TabControl {

	/**
	 * お知らせタブにバッジ（未読数）を表示する。0以下は表示しない
	 */
	static void setBadge(Activity activity, int badge) {
		if (badge > 0) {
			BadgeView bv = new BadgeView(activity, activity.findViewById(R.id.bottom_btn3));
			bv.setText(String.valueOf(badge));
			bv.show();
		}
	}

	/**
	 * トップタブ（barcode, point, schedule）
	 */
	static void clickTopTab(Activity activity, View src, Class<?> screen) {
		// Ids other than the three listed fall through and do nothing.
		switch (src.getId()) {
		case R.id.tab_barcode:
			open(activity, BarcodeActivity.class, screen);
			break;
		case R.id.tab_point:
			open(activity, PointActivity.class, screen);
			break;
		case R.id.tab_schedule:
			open(activity, ScheduleActivity.class, screen);
			break;
		}
	}

	/**
	 * ボトムタブ（card, shop, news, reserve, etc）。shopは何もしない
	 */
	static void clickBottomTab(Activity activity, View src, Class<?> screen) {
		// bottom_btn1 leads to the same card screen as the top barcode tab.
		switch (src.getId()) {
		case R.id.bottom_btn1:
			open(activity, BarcodeActivity.class, screen);
			break;
		case R.id.bottom_btn3:
			open(activity, NewsListActivity.class, screen);
			break;
		case R.id.bottom_btn4:
			open(activity, ReserveActivity.class, screen);
			break;
		case R.id.bottom_btn5:
			open(activity, EtcActivity.class, screen);
			break;
		}
	}

	/* 表示中の画面以外なら遷移して、今の画面を閉じる */
	private static void open(Activity activity, Class<?> next, Class<?> screen) {
		// Comparing Class objects by identity is enough because each loaded class has one Class
		// instance; for example, pressing the news button on NewsListActivity neither starts nor
		// finishes anything.
		if (next != screen) {
			activity.startActivity(new Intent(activity, next));
			activity.finish();
		}
	}
}
