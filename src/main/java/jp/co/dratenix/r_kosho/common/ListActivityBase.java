/*
 * Gives list screens the same tab and badge handlers as ActivityBase, passing each call with this
 * activity to TabControl so both bases share one implementation.
 */
package jp.co.dratenix.r_kosho.common;

import android.app.ListActivity;
import android.view.View;

/**
 * 画面の基底クラス（タブとバッジの制御はTabControl）<br>
 */
public class ListActivityBase extends ListActivity {

	/**
	 * お知らせタブのバッジを設定する
	 */
	public void setBadge(int badge) {
		TabControl.setBadge(this, badge);
	}

	/**
	 * トップタブ押下時。screenは表示中の画面
	 */
	public void clickTopTab(View src, Class<?> screen) {
		TabControl.clickTopTab(this, src, screen);
	}

	/**
	 * ボトムタブ押下時。screenは表示中の画面
	 */
	public void clickBottomTab(View src, Class<?> screen) {
		TabControl.clickBottomTab(this, src, screen);
	}
}
