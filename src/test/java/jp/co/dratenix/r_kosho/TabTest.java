/*
 * Checks the bottom tab buttons of the main screens: which tab starts which screen, which start
 * nothing, and that the news tab carries the stored badge count.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.EtcActivity;
import jp.co.dratenix.r_kosho.activity.NewsListActivity;
import jp.co.dratenix.r_kosho.activity.PointActivity;
import jp.co.dratenix.r_kosho.activity.ReserveActivity;
import jp.co.dratenix.r_kosho.activity.ScheduleActivity;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/** 15. タブとバッジ */
public class TabTest extends TestSupport {

	/** タブを押して、開いた画面を確かめる（nullは何も開かない） */
	private void assertTab(Activity screen, int tab, Class<?> opened) {
		// started() takes the next queued Intent, so null means this click started nothing; a tab
		// that opens a screen must also close the current one.
		click(screen, tab);
		if (opened == null) {
			assertNull(started());
			assertFalse(screen.isFinishing());
		} else {
			assertStarted(opened);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void listScreenTabsOpenTheirScreensAndShowBadge() throws Exception {
		login(12);
		PreferencesAccess.writeInt(app, "badge", 4);
		PointActivity point = open(PointActivity.class);
		// The badge sits beside the news button as the second child of the button's parent, so
		// child 1 holds the count written to badge.
		ViewGroup news = (ViewGroup) point.findViewById(R.id.bottom_btn3).getParent();
		assertEquals("4", ((TextView) news.getChildAt(1)).getText().toString());
		assertTab(point, R.id.tab_point, null);
		assertTab(point, R.id.bottom_btn2, null);
		assertTab(point, R.id.tab_schedule, ScheduleActivity.class);
		// point is already finishing after the schedule tab above, so a fresh PointActivity is
		// opened for the news tab.
		assertTab(open(PointActivity.class), R.id.bottom_btn3, NewsListActivity.class);
		assertTab(open(ScheduleActivity.class), R.id.tab_barcode, BarcodeActivity.class);
		assertTab(open(EtcActivity.class), R.id.bottom_btn5, null);
	}

	@Test
	public void screenTabsOpenTheirScreens() throws Exception {
		login(12);
		// Each check opens its own BarcodeActivity, since a tab that starts a screen leaves the
		// old one finishing.
		assertTab(open(BarcodeActivity.class), R.id.tab_barcode, null);
		assertTab(open(BarcodeActivity.class), R.id.bottom_btn1, null);
		assertTab(open(BarcodeActivity.class), R.id.tab_point, PointActivity.class);
		assertTab(open(BarcodeActivity.class), R.id.bottom_btn4, ReserveActivity.class);
		assertTab(open(BarcodeActivity.class), R.id.bottom_btn5, EtcActivity.class);
	}
}
