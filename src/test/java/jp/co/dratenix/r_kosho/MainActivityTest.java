/*
 * Checks the top screen. On open it shows the update notice for version 1.1.1, stores a
 * registration id and creates the default notification channel. Its buttons lead to login, to
 * registration or, once logged in, to the card screen. Other tests cover the clinic check, an
 * unreachable server, and a check cut short with back that runs again when the screen resumes.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.LoginActivity;
import jp.co.dratenix.r_kosho.activity.MainActivity;
import jp.co.dratenix.r_kosho.activity.RegistActivity;
import jp.co.dratenix.r_kosho.activity.SelectClinicActivity;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/** 1. トップ画面 */
public class MainActivityTest extends TestSupport {

	@Test
	public void opensWithNoticeVersionTokenAndChannel() throws Exception {
		MainActivity main = open(MainActivity.class);
		// 1.1.1 は院サーバーの現行版より古いのでお知らせが出る
		assertEquals("アップデートのお知らせ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("version:1.1.1", text(main, R.id.version));
		assertFalse(PreferencesAccess.readStr(app, "regid").isEmpty());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));

		click(main, R.id.titleBtnLogin);
		assertStarted(LoginActivity.class);
		click(main, R.id.titleBtnRegist);
		assertStarted(RegistActivity.class);
		login(12);
		// After user 12 is logged in, the same login button opens the card screen.
		click(main, R.id.titleBtnLogin);
		assertStarted(BarcodeActivity.class);
	}

	@Test
	public void checkClinicOpensCardForOneClinicAndChoiceForSeveral() throws Exception {
		MainActivity main = open(MainActivity.class);
		// Before clinicid is set, the check opens clinic selection; once it is set to 3, the check
		// below opens the card.
		main.checkClinic();
		settle();
		assertStarted(SelectClinicActivity.class);

		main = open(MainActivity.class);
		PreferencesAccess.writeInt(app, "clinicid", 3);
		main.checkClinic();
		settle();
		assertStarted(BarcodeActivity.class);
	}

	@Test
	public void unreachableServerShowsConnectError() throws Exception {
		unreachable();
		open(MainActivity.class);
		assertEquals(app.getString(R.string.err_connect), dialogMessage());
	}

	@Test
	public void checkAfterBackOnWaitDialogRunsAgainOnReturn() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		backWhileLoading(main::setup);
		// Pausing and resuming reruns the check that back cut short, so the update notice appears.
		main.pause().resume();
		settle();
		assertEquals("アップデートのお知らせ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
