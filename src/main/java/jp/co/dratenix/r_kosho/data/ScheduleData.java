/*
 * Holds one history row as plain strings for ScheduleAdapter, which shows date, shopName and
 * treatment.
 */
package jp.co.dratenix.r_kosho.data;

/**
 * 来院履歴・決済履歴の1行
 */
public class ScheduleData {
	/**
	 * Has a setter but no getter, so the adapter never shows it.
	 */
	String accountId; //会計ID
	String shopName;
	String treatment; //施術
	String date; //来院日（決済履歴では日付と決済金額）

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getTreatment() {
		return treatment;
	}
	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
