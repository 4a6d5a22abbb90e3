package jp.co.dratenix.r_kosho.interfaces;

import android.view.View;

/**
 * Receives clicks from the top and bottom tab bars, with the tab identified by the enum values
 * below.
 */
public interface IF_Tab {
	/**
	 * トップタブ制御
	 * @param src ViewGroup
	 * @param tabType タブ種別
	 */
	public void clickTopTab(View src, TopTabType tabType);
	/**
	 * ボトムタブ制御
	 * @param src ViewGroup
	 * @param tabType タブ種別
	 */
	public void clickBottomTab(View src, BottomTabType tabType);
	/**
	 * タブ選択時イベントのタブ種別
	 */
	public enum TopTabType {
		barcode,
		point,
		schedule
	}
	public enum BottomTabType {
		card,
		shop,
		news,
		reserve,
		etc
	}
}
