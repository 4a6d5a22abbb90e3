/*
 * Base class for the Robolectric screen tests: each test gets its own ClinicServer on a local
 * port, with dba.url pointing at it. The helpers seed the login preferences, open a screen and run
 * its main looper until the wait dialog closes, and read started Intents, dialogs and list rows.
 * reopenWhileLoading and backWhileLoading briefly point dba.url at a socket that never answers, to
 * force connection errors.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import clinicserver.ClinicServer;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/**
 * テスト共通処理。テストごとに院サーバー代替を起動し、dba.urlをそこへ向ける
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	protected ClinicServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ClinicServer();
		// A new ClinicServer is made for each test, so changes one test makes on the server do not
		// carry into the next.
		System.setProperty("dba.url", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** 今日からの日数の日付（院サーバーの日付の書式） */
	protected static String day(int daysFromToday) {
		// Zero-padded, so day(7) is the date one week after today on this machine.
		return LocalDate.now().plusDays(daysFromToday).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	}

	/** サーバーに繋がらない状態にする */
	protected void unreachable() {
		server.stop();
	}

	/** ログイン後の設定値（クリニック1） */
	protected void login(int userId) {
		// Only preferences are written; no login request goes to the server.
		PreferencesAccess.writeInt(app, "clinicid", 1);
		PreferencesAccess.writeInt(app, "userid", userId);
		PreferencesAccess.writeInt(app, "select_userid", userId);
		PreferencesAccess.writeInt(app, "status", 1);
	}

	/** 画面を開き、通信が終わるまで進める */
	protected <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start, resume and visible before settle()
		// runs the looper.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	protected <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		return open(screen, null);
	}

	/**
	 * 通信スレッドの終了を待ち、メインスレッドの処理を進める（待機ダイアログが閉じるまで）
	 */
	public static void settle() throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep, about 10 seconds, before failing. It returns as
		// soon as the latest dialog is not a showing ProgressDialog, which also covers no dialog
		// at all (null) or an error AlertDialog shown after the wait dialog.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("通信が終わらない");
	}

	/** 残った通信スレッドの結果をメインスレッドで処理させる */
	private static void drain() throws InterruptedException {
		// There is no exit condition: ten rounds of 30 ms, about 300 ms, give threads that
		// outlived their screen time to post their results.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * 通信中に同じ画面をもう一度開き（回転・リロードなど）、前の画面を閉じる。
	 * 通信は両方とも接続エラーで終わり、エラーは新しい画面にだけ一度出て、その画面を返す
	 */
	protected <T extends Activity> T reopenWhileLoading(Class<T> screen) throws Exception {
		// Dialogs shown before this call are skipped below, so only this call's dialogs are
		// counted.
		int before = ShadowDialog.getShownDialogs().size();
		T activity;
		try (ServerSocket silent = silentServer()) {
			ActivityController<T> old = Robolectric.buildActivity(screen).setup();
			activity = Robolectric.buildActivity(screen).setup().get();
			old.pause().stop().destroy();
		}
		settle();
		drain();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Wait dialogs are dropped; exactly one AlertDialog must remain, and the screen's name is
		// the failure message.
		List<Dialog> alerts = shown.subList(before, shown.size()).stream().filter(d -> !(d instanceof ProgressDialog)).toList();
		assertEquals(screen.getSimpleName(), 1, alerts.size());
		assertEquals(app.getString(R.string.err_connect), shadowOf((AlertDialog) alerts.get(0)).getMessage().toString());
		return activity;
	}

	/** 接続を受けるだけで応答しない接続先にdba.urlを向ける。閉じると待っている通信は接続エラーになる */
	private static ServerSocket silentServer() throws IOException {
		// Port 0 picks a free port; accept() is never called, so connections wait in the backlog
		// of 50 without an answer.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("dba.url", "http://127.0.0.1:" + silent.getLocalPort());
		return silent;
	}

	/**
	 * 応答しない接続先で通信を始め、待機ダイアログで戻るキーを押す（キーリスナーに届き、ダイアログが閉じる）。
	 * 接続を切って接続エラーが出たら、院サーバー代替への接続に戻す
	 */
	protected void backWhileLoading(Runnable start) throws Exception {
		try (ServerSocket silent = silentServer()) {
			start.run();
			// 通信スレッドが中止フラグを確かめた後に押す
			Thread.sleep(100);
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait instanceof ProgressDialog && wait.isShowing());
			// Key down, key up and onBackPressed are all sent, so back reaches the dialog through
			// key dispatch and through its back handler.
			wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			wait.onBackPressed();
			assertFalse(wait.isShowing());
		}
		drain();
		assertEquals(app.getString(R.string.err_connect), dialogMessage());
		// Restores the per-test server, so later calls in the same test reach it again.
		System.setProperty("dba.url", server.url());
	}

	/** 次に開かれた画面のIntent */
	protected Intent started() {
		// Takes the next Intent from Robolectric's record of started activities, so each call uses
		// up one; null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	protected void assertStarted(Class<?> screen) {
		assertEquals(screen.getName(), started().getComponent().getClassName());
	}

	/** 最後に表示したダイアログのメッセージ */
	protected static String dialogMessage() {
		// Only the latest AlertDialog is read, so an earlier one cannot be checked here.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** 最後に表示したダイアログの「はい」「OK」を押す */
	protected static void clickYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so work posted by the button runs before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View parent, int id) {
		// Also works for buttons, since Button extends TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** 一覧の行のビュー */
	protected static View row(ListActivity activity, int position) {
		// A new view built by the adapter with no view to reuse, not one of the rows on screen.
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
