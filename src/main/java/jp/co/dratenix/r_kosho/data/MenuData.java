/*
 * Holds one menu entry, where clinic_id and idx have setters but no getters, so nothing outside
 * this package can read them back.
 */
package jp.co.dratenix.r_kosho.data;

/**
 * その他メニューの1項目。typeで押下時の動作が決まる
 */
public class MenuData {
	int clinic_id;
	int idx; //表示順
	/**
	 * Null until setParam is called.
	 */
	String param; //URLなどのパラメーター
	String title; //表示名
	int type; //メニュー種別

	public void setClinic_id(int clinic_id) {
		this.clinic_id = clinic_id;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
