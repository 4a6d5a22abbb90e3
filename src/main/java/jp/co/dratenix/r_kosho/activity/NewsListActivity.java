/*
 * Shows the news list. onCreate sets up the title and the five bottom buttons, then initData shows
 * a spinner and starts a worker thread on run. run reads the clinic, branch and user ids from
 * preferences, fetches news through DBA.getNewsAndClearBadge into mJsonRet, and posts message 0 to
 * handler. handleMessage runs on the main thread: it closes the spinner, then either shows an
 * error alert or turns the "data" array into list rows and zeroes the stored news badge. Tapping a
 * row opens NewsDetailActivity and closes this screen.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.ListActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.data.NewsData;
import jp.co.dratenix.r_kosho.list.NewsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends ListActivityBase implements OnClickListener,Runnable{
	/**
	 * One dialog per screen; the handler dismisses it and sets it to null, so a second message
	 * would throw.
	 */
	private ProgressDialog mWaitDialog = null;
	private Thread mThread;
	/**
	 * Written by the worker in run and read by handleMessage once the message arrives. It stays
	 * null if the sleep is interrupted, which the handler reports as a connection error.
	 */
	private JSONObject mJsonRet;

	List<NewsData> mNewsList;
	NewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, and setFeatureInt then applies the title layout
		// after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_newslist);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//titlebarの設定
		TextView titletv = (TextView) findViewById(R.id.title);
		titletv.setText("お知らせ");

		// Bottom menuの設定
		ImageButton ib = (ImageButton) findViewById(R.id.bottom_btn1);
		ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.bottom_btn2);
		ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.bottom_btn3);
		ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.bottom_btn4);
		ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.bottom_btn5);
		ib.setOnClickListener(this);

		initData();
	}

	private void initData(){
		Resources res = this.getResources();

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the dialog's default handling, so no cancel
				// is recorded on this screen.
				return false;
			}
		});
		mWaitDialog.show();

		mThread = new Thread(this);
		mThread.start();

	}

	@Override
	public void run() {
		int	clinicid;
		int	branchid;
		int	userid;

		clinicid = PreferencesAccess.readInt(this, "clinicid");
		branchid = PreferencesAccess.readInt(this, "branchid");
		userid = PreferencesAccess.readInt(this, "userid");

		try {
			Thread.sleep(10);
			DBA dba = new DBA();
			mJsonRet = dba.getNewsAndClearBadge(clinicid,branchid,userid);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The message is sent after success and after an interrupt alike, so handleMessage can
		// close the spinner and report the result.
		handler.sendEmptyMessage(0);

	}

	/**
	 * The handler is created as a field while the activity is built on the main thread, so it is
	 * bound to the main looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（回転での作り直しを含む）に届いた結果は使わない
			if(isFinishing() || isDestroyed()){
				return;
			}
			//進捗ダイアログを閉じる
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder md = new AlertDialog.Builder(NewsListActivity.this)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			md.setCancelable(true);
			Resources res = getResources();

			try {
				// Null means there was no response at all. A response whose "ret" is anything
				// other than "OK" gets the separate fetch-info error instead.
				if(mJsonRet == null){
					md.setTitle(res.getString(R.string.error));
					md.setMessage(res.getString(R.string.err_connect));
					md.create().show();
					return;
				}
				String result = mJsonRet.getString("ret");
				if(!"OK".equals(result)){
					md.setTitle(res.getString(R.string.err_getinfo_title));
					md.setMessage(res.getString(R.string.err_getinfo));
					md.create().show();
					return;
				}

				//お知らせデータの取り出し
				mNewsList = new ArrayList<NewsData>();
				// If "data" or any row field is missing, JSONException is thrown and only logged,
				// so no adapter is set and the badge counts stay unchanged.
				JSONArray jsonArray = mJsonRet.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					NewsData newsData = new NewsData();
					newsData.setNewsDate(jsonObject.getString("news_date"));
					newsData.setTitle(jsonObject.getString("title"));
					newsData.setLinkTitle(jsonObject.getString("link_title"));
					newsData.setLinkUrl(jsonObject.getString("link_url"));
					newsData.setComment(jsonObject.getString("comment"));

					mNewsList.add(newsData);
				}
				// データをセット

				adapter = new NewsAdapter(NewsListActivity.this,R.layout.newslist_item, mNewsList);
				setListAdapter(adapter);

				//バッヂのクリアと集計バッヂの更新
				int badge = PreferencesAccess.readInt(NewsListActivity.this,"badge");
				int sum_badge = PreferencesAccess.readInt(NewsListActivity.this,"sum_badge");
				// Removes this screen's badge from the total. For example, badge 3 and sum_badge
				// 10 leave sum_badge 7 and badge 0.
				sum_badge = sum_badge - badge;
				PreferencesAccess.writeInt(NewsListActivity.this,"badge",0);
				PreferencesAccess.writeInt(NewsListActivity.this,"sum_badge",sum_badge);
				//トップのリロードフラグをセット
				PreferencesAccess.writeInt(NewsListActivity.this,"reload_flg",1);

				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter holds NewsData items, so this gives the tapped row. Its five fields go out
        // as string extras under the same keys as the JSON fields.
        NewsData data = (NewsData)l.getItemAtPosition(position);
		Intent intent = new Intent(this,NewsDetailActivity.class);
		intent.putExtra("title",data.getTitle());
		intent.putExtra("news_date",data.getNewsDate());
		intent.putExtra("comment",data.getComment());
		intent.putExtra("link_title",data.getLinkTitle());
		intent.putExtra("link_url",data.getLinkUrl());
		startActivity(intent);
        finish();
	}

	@Override
	public void onClick(View v) {
		clickBottomTab(v,this.getClass());
		return ;
	}

	// アクティビティ終了時に呼ばれる
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(null != mJsonRet)
			mJsonRet = null;
		//スレッド破棄
		if( null != mThread && !mThread.isAlive()){
			// The reference is dropped only if the worker has ended. A worker that is still
			// running sends a late message, which the isFinishing/isDestroyed check ignores.
			mThread = null;
		}
		if(mNewsList != null){
			mNewsList.clear();
			mNewsList = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			// This covers leaving the screen before the response arrives, because handleMessage
			// then returns early without dismissing the spinner.
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
