/*
 * Checks the login screen against clinic 1. A right password stores the user id, status, mail,
 * password and badge count and opens the card screen. An empty field or a wrong password shows its
 * error and leaves status at 0. A login abandoned with back on the wait dialog can still be sent
 * again.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.BarcodeActivity;
import jp.co.dratenix.r_kosho.activity.LoginActivity;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

/** 2. ログイン */
public class LoginActivityTest extends TestSupport {

	private LoginActivity submit(String mail, String pwd) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		enter(login, mail, pwd);
		settle();
		return login;
	}

	private static void enter(LoginActivity login, String mail, String pwd) {
		((TextView) login.findViewById(R.id.editTextMail)).setText(mail);
		((TextView) login.findViewById(R.id.editTextPwd)).setText(pwd);
		click(login, R.id.titleBtnLogin);
	}

	@Test
	public void rightPasswordStoresUserAndOpensCard() throws Exception {
		// A clinic is set in settings before login.
		PreferencesAccess.writeInt(app, "clinicid", 1);
		submit("hanako@example.com", "hana1234");
		assertEquals(12, PreferencesAccess.readInt(app, "userid"));
		// Both userid and select_userid hold the logged-in id.
		assertEquals(12, PreferencesAccess.readInt(app, "select_userid"));
		assertEquals(1, PreferencesAccess.readInt(app, "status"));
		assertEquals("hanako@example.com", PreferencesAccess.readStr(app, "mail"));
		assertEquals("hana1234", PreferencesAccess.readStr(app, "pass"));
		// The badge count from the login is stored as 2.
		assertEquals(2, PreferencesAccess.readInt(app, "badge"));
		assertStarted(BarcodeActivity.class);
	}

	@Test
	public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
		PreferencesAccess.writeInt(app, "clinicid", 1);
		submit("hanako@example.com", "");
		assertEquals(app.getString(R.string.err_empty), dialogMessage());
		submit("hanako@example.com", "wrong");
		assertEquals(app.getString(R.string.err_login), dialogMessage());
		// Neither refused attempt sets status, so it stays at the unset value 0.
		assertEquals(0, PreferencesAccess.readInt(app, "status"));
	}

	@Test
	public void retryAfterBackOnWaitDialogIsSent() throws Exception {
		PreferencesAccess.writeInt(app, "clinicid", 1);
		LoginActivity login = open(LoginActivity.class);
		// The first submit is cut short by back while the wait dialog shows, and the same input
		// must still go through on the next press.
		backWhileLoading(() -> enter(login, "hanako@example.com", "hana1234"));
		enter(login, "hanako@example.com", "hana1234");
		settle();
		assertStarted(BarcodeActivity.class);
	}
}
