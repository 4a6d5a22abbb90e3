/*
 * Checks the screen that changes the mail address and password of logged-in user 12. Each case
 * fills the four fields, presses the change button and reads the dialog that follows. A success
 * must update both the server, proven by a fresh DBA login, and the saved settings. Any refused
 * input leaves the saved password as it was.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.MyEditActivity;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/** 13. メールアドレス・パスワード変更 */
public class MyEditActivityTest extends TestSupport {

	@Before
	public void loggedIn() {
		login(12);
		// Stored mail and pass are set so the tests can see whether a change overwrites them.
		PreferencesAccess.writeStr(app, "mail", "hanako@example.com");
		PreferencesAccess.writeStr(app, "pass", "hana1234");
	}

	/** 入力して変更ボタンを押し、表示されたメッセージを返す */
	private String submit(String mail, String now, String pwd, String repeat) throws Exception {
		enter(open(MyEditActivity.class), mail, now, pwd, repeat);
		settle();
		return dialogMessage();
	}

	private static void enter(MyEditActivity edit, String... values) {
		// values must be given in this order: mail, current password, new password and repeated
		// password.
		int[] ids = {R.id.editMail, R.id.editNowPwd, R.id.editNewPwd, R.id.editRenewPwd};
		for (int i = 0; i < ids.length; i++) {
			((EditText) edit.findViewById(ids[i])).setText(values[i]);
		}
		click(edit, R.id.editBtn);
	}

	@Test
	public void acceptedChangeIsSavedOnServerAndInPreferences() throws Exception {
		assertEquals(app.getString(R.string.update_success), submit("hana@example.com", "hana1234", "newpass", "newpass"));
		assertEquals("hana@example.com", PreferencesAccess.readStr(app, "mail"));
		assertEquals("newpass", PreferencesAccess.readStr(app, "pass"));
		// Logging in through DBA with the new pair proves the server saved the change, not only
		// the app.
		assertEquals("OK", new DBA().login(1, "hana@example.com", "newpass", "").getString("ret"));
	}

	@Test
	public void passwordChangeWorksAfterMailOnlyChange() throws Exception {
		// A mail-only change with all password fields empty keeps the stored password.
		assertEquals(app.getString(R.string.update_success), submit("hana@example.com", "", "", ""));
		assertEquals("hana1234", PreferencesAccess.readStr(app, "pass"));
		assertEquals(app.getString(R.string.update_success), submit("hana@example.com", "hana1234", "newpass", "newpass"));
		assertEquals("newpass", PreferencesAccess.readStr(app, "pass"));
	}

	@Test
	public void changeAfterBackOnWaitDialogIsSent() throws Exception {
		MyEditActivity edit = open(MyEditActivity.class);
		backWhileLoading(() -> enter(edit, "hana@example.com", "", "", ""));
		enter(edit, "hana@example.com", "", "", "");
		settle();
		assertEquals(app.getString(R.string.update_success), dialogMessage());
		// The unchanged password still logs in with the new mail, so the retried change reached
		// the server.
		assertEquals("OK", new DBA().login(1, "hana@example.com", "hana1234", "").getString("ret"));
	}

	@Test
	public void eachCheckShowsItsMessage() throws Exception {
		// Each row gives the four inputs and the name of the expected string resource; the last
		// row shows that a three-character new password is refused as too short.
		String[][] cases = {
				{"", "", "", "", "err_no_mail"},
				{"hanako@example.com", "", "", "", "warn_no_edit"},
				{"hanako@example.com", "", "abcd", "abcd", "err_no_now_pass"},
				{"hanako@example.com", "hana1234", "", "abcd", "err_no_new_pass"},
				{"hanako@example.com", "hana1234", "abcd", "", "err_no_renew_pass"},
				{"hanako@example.com", "wrong", "abcd", "abcd", "err_now_pass"},
				{"hanako@example.com", "hana1234", "abcd", "abce", "err_not_same_pass"},
				{"hanako@example.com", "hana1234", "abc", "abc", "err_short_pass"},
		};
		for (String[] c : cases) {
			// The expected text is looked up by resource name, so a wrong name gives id 0 and
			// getString fails.
			int message = app.getResources().getIdentifier(c[4], "string", app.getPackageName());
			assertEquals(c[4], app.getString(message), submit(c[0], c[1], c[2], c[3]));
		}
		// None of the refused cases may change the stored password.
		assertEquals("hana1234", PreferencesAccess.readStr(app, "pass"));
	}

	@Test
	public void mailOfAnotherUserIsRefused() throws Exception {
		// A mail that belongs to another user is refused with the login error, and the stored mail
		// stays as it was.
		assertEquals(app.getString(R.string.err_login), submit("taro@example.com", "", "", ""));
		assertEquals("hanako@example.com", PreferencesAccess.readStr(app, "mail"));
	}
}
