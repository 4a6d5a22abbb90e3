/*
 * A plain holder for one point entry: its amount, id, issue day and time, and remarks.
 * PointAdapter groups entries by pointDay and inserts extra instances with sepFlg set to true as
 * day headers, which carry only pointDay.
 */
package jp.co.dratenix.r_kosho.data;

public class PointData {
	int point; //ポイント
	int pointId;
	String pointTime; //ポイント発行時刻
	String pointDay; //ポイント発行日
	String remarks; //備考
	boolean sepFlg = false;

	public int getPointId() {
		return pointId;
	}
	public void setPointId(int pointId) {
		this.pointId = pointId;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public String getPointTime() {
		return pointTime;
	}
	public void setPointTime(String pointTime) {
		this.pointTime = pointTime;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getPointDay() {
		return pointDay;
	}
	public void setPointDay(String pointDay) {
		this.pointDay = pointDay;
	}
	public boolean isSepFlg() {
		return sepFlg;
	}
	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}

}
