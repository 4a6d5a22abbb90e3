/*
 * Holds one clinic-selection row, where branchId, nameIdxKana, the icon bytes and badge have
 * getters only, so only code in this package can set them.
 */
package jp.co.dratenix.r_kosho.data;

/**
 * クリニック選択一覧の1行。sepFlgがtrueのときはClinicAdapterが挿入する頭文字の区切り行
 */
public class ClinicData {
	int id; //クリニックID
	String name;
	int branchId; //店舗ID
	/**
	 * 頭文字（かな）。サーバーから来ないので空文字のままで、区切り行は入らない
	 */
	String nameIdxKana = "";
	/**
	 * getIconImgDataByte returns this array itself, so a caller's changes show in the row.
	 */
	byte[] iconImgDataByte; //アイコン画像
	int badge; //未読数
	/**
	 * Defaults to a normal clinic row.
	 */
	boolean sepFlg = false;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getBranchId() {
		return branchId;
	}
	public String getNameIdxKana() {
		return nameIdxKana;
	}
	public byte[] getIconImgDataByte() {
		return iconImgDataByte;
	}
	public int getBadge() {
		return badge;
	}
	public boolean isSepFlg() {
		return sepFlg;
	}
	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}
}
