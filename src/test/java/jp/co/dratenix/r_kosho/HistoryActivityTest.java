/*
 * Checks three history lists for user 12: points with their sum, visits, and payments. It also
 * checks that each list shows one error when it is reopened during loading.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.PaymentAccountHistActivity;
import jp.co.dratenix.r_kosho.activity.PointActivity;
import jp.co.dratenix.r_kosho.activity.ScheduleActivity;

/** 5. ポイント、6. 来院履歴、7. 決済履歴 */
public class HistoryActivityTest extends TestSupport {

	@Test
	public void pointsShowTotalAndEntriesUnderOneSeparatorPerDay() throws Exception {
		login(12);
		PointActivity points = open(PointActivity.class);
		assertEquals("2200", text(points, R.id.pointSum));
		// The expected rows are in order, with each date header followed by that day's entries, so
		// day(-30) has two, 1,500 and 200, and the total is 1000 - 500 + 1500 + 200 = 2200.
		String[] rows = {day(-7), "1,000 ポイント", day(-14), "-500 ポイント", day(-30), "1,500 ポイント", "200 ポイント"};
		assertEquals(rows.length, points.getListAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = row(points, i);
			TextView entry = row.findViewById(R.id.pointlist_name);
			// A row without pointlist_name is a date separator, so its text is read from
			// listView_initial instead.
			assertEquals(rows[i], text(row, entry == null ? R.id.listView_initial : R.id.pointlist_name));
		}
		// Row 3 is the -500 entry, the only negative one.
		int negative = ((TextView) row(points, 3).findViewById(R.id.pointlist_name)).getCurrentTextColor();
		assertEquals(app.getColor(R.color.title_color), negative);
	}

	@Test
	public void visitHistoryHasARowPerVisitWithItsDate() throws Exception {
		login(12);
		ScheduleActivity visits = open(ScheduleActivity.class);
		assertEquals(3, visits.getListAdapter().getCount());
		View first = row(visits, 0);
		assertEquals(day(-7), text(first, R.id.schedulelist_date));
		assertEquals("定期検診", text(first, R.id.schedulelist_name));
		assertEquals(day(-30), text(row(visits, 2), R.id.schedulelist_date));
	}

	@Test
	public void paymentHistoryHasARowPerItemUnderItsDateAndTotal() throws Exception {
		login(12);
		PaymentAccountHistActivity payments = open(PaymentAccountHistActivity.class);
		assertEquals(3, payments.getListAdapter().getCount());
		View first = row(payments, 0);
		// Each payment row shows the item and its amount, while the date line carries that day's
		// total; the last day's total of 4200 includes its 1200 item.
		assertEquals("定期検診  2500円", text(first, R.id.schedulelist_name));
		assertEquals(day(-7) + " 決済金額:2500円", text(first, R.id.schedulelist_date));
		View last = row(payments, 2);
		assertEquals("薬  1200円", text(last, R.id.schedulelist_name));
		assertEquals(day(-30) + " 決済金額:4200円", text(last, R.id.schedulelist_date));
	}

	@Test
	public void screensReopenedWhileLoadingShowOneError() throws Exception {
		login(12);
		for (Class<? extends ListActivity> screen : List.of(PointActivity.class, ScheduleActivity.class, PaymentAccountHistActivity.class)) {
			reopenWhileLoading(screen);
		}
	}
}
