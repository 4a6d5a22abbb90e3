/*
 * Opens the top screen under Robolectric and prints the text of each visible TextView, found by
 * walking the window's view tree depth first. It then prints the title and message of the latest
 * alert dialog if one is showing. It asserts nothing; its output shows what the screen displays.
 */
package jp.co.dratenix.r_kosho;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_kosho.activity.MainActivity;

/**
 * アプリの起動（READMEの起動コマンド）。院サーバー代替を起動し、トップ画面を開いて表示内容を出力する<br>
 * テスト実行には含まれない
 */
public class AppStart extends TestSupport {
	@Test
	public void start() throws Exception {
		MainActivity main = open(MainActivity.class);
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== ダイアログ: " + shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
		}
	}

	private static void print(View view) {
		// Invisible or gone text views are skipped, but the children of a hidden ViewGroup are
		// still walked.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
