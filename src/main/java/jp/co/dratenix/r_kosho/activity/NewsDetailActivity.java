/*
 * Shows one news item built from intent extras: title, date and comment. The link button appears
 * only when "link_url" is non-empty, and opening it uses ACTION_VIEW. Every click is also passed
 * to the base class's bottom-tab handling, and Back returns to the news list.
 */
package jp.co.dratenix.r_kosho.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;

/**
 * お知らせ詳細。<br>
 * 詳細内容を表示する<br>
 */
public class NewsDetailActivity extends ActivityBase implements View.OnClickListener{

	/**
	 * Target of the link button; set only from the "link_url" extra.
	 */
	private String mLinkUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_news_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("お知らせ");

		//詳細表示
		Intent intent = getIntent();
		TextView newsTitleView = (TextView) findViewById(R.id.news_title);
		newsTitleView.setText(intent.getStringExtra("title"));
		TextView newsDateView = (TextView) findViewById(R.id.news_date);
		newsDateView.setText(intent.getStringExtra("news_date"));
		TextView commentView = (TextView) findViewById(R.id.comment);
		commentView.setText(intent.getStringExtra("comment"));
		Button btn = (Button) findViewById(R.id.webBtn);
		mLinkUrl = intent.getStringExtra("link_url");
		// INVISIBLE keeps the button's layout space, and no listener is set, so a click on the
		// link can never reach onClick with an empty URL.
		if(mLinkUrl == null || "".equals(mLinkUrl)){
			btn.setVisibility(View.INVISIBLE);
		}else{
			String linkTitle = intent.getStringExtra("link_title");
			// The layout's default button label stays unless a non-empty "link_title" is given.
			if(linkTitle != null && !"".equals(linkTitle)){
				btn.setText(linkTitle);
			}
			btn.setOnClickListener(this);
		}


        //画面下部ボタン押下処理
        ImageButton bottom_btn1 = (ImageButton) findViewById(R.id.bottom_btn1);
        bottom_btn1.setOnClickListener(this);
        ImageButton bottom_btn2 = (ImageButton) findViewById(R.id.bottom_btn2);
        bottom_btn2.setOnClickListener(this);
        ImageButton bottom_btn3 = (ImageButton) findViewById(R.id.bottom_btn3);
        bottom_btn3.setOnClickListener(this);


        ImageButton bottom_btn4 = (ImageButton) findViewById(R.id.bottom_btn4);
        bottom_btn4.setOnClickListener(this);

        ImageButton bottom_btn5 = (ImageButton) findViewById(R.id.bottom_btn5);
        bottom_btn5.setOnClickListener(this);
	}

	public void onClick(View view) {
		Class screen = this.getClass();
		// Every click, including the link button, goes to clickBottomTab first, together with this
		// screen's class.
		clickBottomTab(view, screen);
		if(R.id.webBtn == view.getId()){
			// The URL string is parsed as given, and the system chooses the app that opens it.
			Uri uri = Uri.parse(mLinkUrl);
		    Intent i = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(i);
		}


	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always reopens the news list and finishes this screen; returning false here
			// skips the default Back handling in super.
			Intent intent = new Intent(this, NewsListActivity.class);
			startActivity(intent);
			finish();
			return false;
		}

		// Keys other than Back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
