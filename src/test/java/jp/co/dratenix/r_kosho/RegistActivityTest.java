/*
 * Checks the sign-up screen: its two page buttons open web addresses and leave the screen open,
 * while the register button starts a mail to the sign-up address with subject and body from string
 * resources, then closes the screen.
 */
package jp.co.dratenix.r_kosho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import jp.co.dratenix.r_kosho.activity.RegistActivity;

/** 3. 新規登録 */
public class RegistActivityTest extends TestSupport {

	@Test
	public void opensPagesAndComposesSignupMail() throws Exception {
		RegistActivity regist = open(RegistActivity.class);
		click(regist, R.id.termsBtn);
		assertEquals("https://booking.example/reserve/utility/terms_of_service", started().getDataString());
		click(regist, R.id.nomailBtn);
		assertEquals("https://clinic-app.example/r_master_al/reserve/no_mail", started().getDataString());

		assertFalse(regist.isFinishing());

		// Each started() call takes the next queued Intent, so the two page Intents above are
		// already used up here.
		click(regist, R.id.registBtn);
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:signup@clinic-app.example", mail.getDataString());
		assertEquals(app.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.mail_comment), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(regist.isFinishing());
	}
}
