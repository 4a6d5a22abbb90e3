/*
 * Tests the clinic selection list as user 12 of clinic 1: choosing a row stores the chosen clinic
 * id, resets the stored branch and moves to the barcode screen. Other tests cover the adapter's
 * add and delete icons, the bottom tabs, and the error that list screens show for a clinic the
 * server does not know.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.EtcActivity;
import jp.co.dratenix.r_kosho.activity.NewsListActivity;
import jp.co.dratenix.r_kosho.activity.SelectClinicActivity;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.list.ClinicAdapter;

/** 14. クリニック選択 */
public class SelectClinicActivityTest extends TestSupport {

	@Test
	public void listsGroupAndStoresChosenClinic() throws Exception {
		login(12);
		// A non-zero branch id is preset so the test can see the selection reset it to 0.
		PreferencesAccess.writeInt(app, "branchid", 5);
		SelectClinicActivity select = open(SelectClinicActivity.class);
		assertEquals(2, select.getListAdapter().getCount());
		assertEquals("さくら歯科 駅前院", text(row(select, 1), R.id.listview_name));

		shadowOf(select.getListView()).performItemClick(1);
		assertEquals(2, PreferencesAccess.readInt(app, "clinicid"));
		assertEquals(0, PreferencesAccess.readInt(app, "branchid"));
		assertStarted(BarcodeActivity.class);
		assertTrue(select.isFinishing());
	}

	@Test
	public void listReopenedWhileLoadingShowsOneError() throws Exception {
		login(12);
		reopenWhileLoading(SelectClinicActivity.class);
	}

	@Test
	public void eachModeShowsItsIconWithArt() throws Exception {
		login(12);
		SelectClinicActivity select = open(SelectClinicActivity.class);
		ClinicAdapter adapter = (ClinicAdapter) select.getListAdapter();
		// モード、表示するアイコン、その色、表示しないアイコン
		int[][] modes = {
				{ClinicAdapter.MODE_ADD, R.id.add_image, R.color.clinic_add, R.id.delete_img},
				{ClinicAdapter.MODE_DEL, R.id.delete_img, R.color.clinic_delete, R.id.add_image},
		};
		for (int[] m : modes) {
			adapter.setMode(m[0]);
			// row() asks the adapter for a new view after each setMode, so the row reflects the
			// mode just set.
			View item = row(select, 1);
			ImageView icon = (ImageView) item.findViewById(m[1]);
			assertEquals(View.VISIBLE, icon.getVisibility());
			// The icon's drawable must be a plain ColorDrawable, so its colour can be compared
			// with the colour resource.
			assertEquals(app.getColor(m[2]), ((ColorDrawable) icon.getDrawable()).getColor());
			// The other icon must be GONE, not merely INVISIBLE, so it takes no room in the row.
			assertEquals(View.GONE, item.findViewById(m[3]).getVisibility());
		}
	}

	@Test
	public void bottomTabsOpenTheirScreens() throws Exception {
		login(12);
		SelectClinicActivity select = open(SelectClinicActivity.class);
		click(select, R.id.bottom_btn2);
		assertNull(started());
		click(select, R.id.bottom_btn3);
		assertStarted(NewsListActivity.class);
		assertTrue(select.isFinishing());
	}

	@Test
	public void unknownClinicShowsGetInfoErrorOnListScreens() throws Exception {
		login(12);
		// Clinic 9 is written after login, so it replaces the clinic 1 that login stored.
		PreferencesAccess.writeInt(app, "clinicid", 9);
		for (Class<? extends ListActivity> screen : List.of(SelectClinicActivity.class, EtcActivity.class, NewsListActivity.class)) {
			ListActivity list = open(screen);
			// The screen's simple name is the assertion message, so a failure says which of the
			// three screens it came from.
			assertEquals(screen.getSimpleName(), app.getString(R.string.err_getinfo), dialogMessage());
			// When loading fails no adapter is set, so getListAdapter() stays null.
			assertNull(list.getListAdapter());
		}
	}
}
