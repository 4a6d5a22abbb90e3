/*
 * Holds one news entry as five strings, each null until its setter runs; nothing here parses or
 * checks the date or the link.
 */
package jp.co.dratenix.r_kosho.data;

/**
 * お知らせ一覧の1件
 */
public class NewsData {
	/**
	 * Kept as text exactly as given, so any formatting must happen before setNewsDate.
	 */
	String newsDate; //お知らせ日
	String title;
	String linkTitle; //リンクボタンの表示名
	String linkUrl;
	String comment; //本文

	public String getNewsDate() {
		return newsDate;
	}
	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLinkTitle() {
		return linkTitle;
	}
	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
