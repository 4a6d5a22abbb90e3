/*
 * Shows the reservation screen as a WebView that logs in by posting the stored clinic and user IDs
 * together with a signature. onCreate sets up the title bar and footer tabs, shows a spinner
 * dialog, then calls startWebView. The WebViewClient shows that same dialog at each page start and
 * dismisses it at each page finish, and onDestroy dismisses it once more. mailto: and tel: links
 * open in other apps through ACTION_VIEW. The back key opens the news list and closes this screen.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.TreeMap;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.common.Util;

/**
 * 予約アクテイビティクラス
 *
 */
public class ReserveActivity extends ActivityBase implements OnClickListener {
	/**
	 * One dialog per screen, shown and dismissed by the WebViewClient callbacks.
	 */
	private ProgressDialog mWaitDialog = null;

	/**
	 * アクティビティーを作成します。
	 * （オーバーライド）
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to apply.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reserve);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//アクションバー部分を設定する
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("予約");

		//フッタータブ
		(findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn5)).setOnClickListener(this);
		// The footer badge count comes from the stored "badge" integer.
		this.setBadge(PreferencesAccess.readInt(this, "badge"));

		//待機ダイアログ
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage("通信中");
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		//キードック
		OnKeyListener keydocer = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the dialog's default handling.
				return false;
			}
		};
		mWaitDialog.setOnKeyListener(keydocer);
		// The spinner is shown before any page starts loading, so it covers the login request from
		// its start.
		mWaitDialog.show();

		startWebView();
	}

	/**
	 * 署名付きでログインし、予約ページをWEBビューに表示する
	 *
	 */
	void startWebView(){
		//POSTパラメーター設定
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		int clinicId = PreferencesAccess.readInt(this,"clinicid");
		int branchId = PreferencesAccess.readInt(this,"branchid");
		int userId = PreferencesAccess.readInt(this,"userid");
		// A TreeMap iterates in sorted key order, so makeSignature sees clinic_id before user_id
		// whatever order the puts use.
		treeMap.put("clinic_id",String.valueOf(clinicId));
		treeMap.put("user_id",String.valueOf(userId));
		String signature = Util.makeSignature(treeMap);
		//WEBビュー生成
		WebView wv = (WebView)findViewById(R.id.webView);
		// Passing true also drops disk-cached files, so pages are fetched again on each visit.
		wv.clearCache(true);
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning true stops the WebView from loading the URL itself; the false at the
		        // end lets every other URL load in place.
		        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
		            //電話・メールアプリ起動用URLの場合は各アプリ起動
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            startActivity(intent);
		        	return true;
		        }
		        return false;
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        super.onPageStarted(view, url, favicon);
		        mWaitDialog.show();
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        //読み込み完了時にインジケータを終了する
		        mWaitDialog.dismiss();
		    }
		});
		// The body repeats the same two IDs that were signed; both are integers, so they need no
		// URL encoding.
		byte[] postdata = ("user_id="+userId+"&clinic_id="+clinicId+"&signature="+signature).getBytes();
		wv.postUrl("https://clinic-app.example/reserve/mobile_login_proc", postdata);
	}

	/**
	 * 各ボタンタップ時
	 *
	 */
	@Override
	public void onClick(View v) {
		clickBottomTab(v,this.getClass());
	}

	/**
	 * 戻るボタンを変更する
	 * お知らせ一覧画面へ戻る
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, NewsListActivity.class);
			startActivity(intent);
			// finish removes this screen, so pressing back on the news list does not come back
			// here.
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog that the page callbacks may have left showing.
		super.onDestroy();
		//待機ダイアログを閉じる
		mWaitDialog.dismiss();
	}
}
