/*
 * A plain holder for one reservation, filled through setters and read back through getters with no
 * checks. ReserveAdapter shows treatment and reserveDate, uses reserveId as the cancel button's
 * tag, and sends date, time and room code with a cancel request.
 */
package jp.co.dratenix.r_kosho.data;

public class ReserveData {
	int reserveId;
	String shopName;
	String reserveDate; //予約日
	String reserveTime; //予約時間
	String treatment; //施術
	String roomCode; //部屋コード
	boolean sepFlg = false;
	/**
	 * When true, ReserveAdapter shows this row's cancel button and attaches its click handling;
	 * when false the button is hidden. Defaults to false.
	 */
	boolean cancelFlg;
	String patientNo;
	public int getReserveId() {
		return reserveId;
	}
	public void setReserveId(int reserveId) {
		this.reserveId = reserveId;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopname) {
		this.shopName = shopname;
	}
	public String getReserveDate() {
		return reserveDate;
	}
	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}
	public String getReserveTime() {
		return reserveTime;
	}
	public void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}
	public String getTreatment() {
		return treatment;
	}
	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}
	public String getRoomCode() {
		return roomCode;
	}
	public void setRoomCode(String roomCode) {
		this.roomCode = roomCode;
	}
	public boolean isSepFlg() {
		return sepFlg;
	}
	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}
	public boolean isCancelFlg() {
		return cancelFlg;
	}
	public void setCancelFlg(boolean cancelFlg) {
		this.cancelFlg = cancelFlg;
	}
}
