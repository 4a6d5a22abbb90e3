/*
 * Shows the selected user's treatment history as a flat list. onCreate fills the header from
 * preferences, shows a spinner and starts a worker thread on run. run reads the clinic, branch and
 * selected user IDs into locals, calls DBA.getAccount unless a cancel was flagged, and sends an
 * empty message to a handler on the UI thread. The handler dismisses the spinner and shows an
 * alert for a missing response or a ret other than "OK". Otherwise it flattens each dated group's
 * history entries into ScheduleData rows for a ScheduleAdapter.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.ListActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.data.ScheduleData;
import jp.co.dratenix.r_kosho.list.ScheduleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スケジュールリスト画面
 *
 */
public class ScheduleActivity extends ListActivityBase implements OnClickListener,Runnable {
	private ProgressDialog mWaitDialog = null;
	/**
	 * Set by the dialog's key listener. run checks it once before the request and resets it when
	 * it is set.
	 */
	private boolean mCancelFlg = false;
	private Thread mThread;
	ScheduleAdapter adapter;
	/**
	 * Shared between the worker, which writes it, and the handler, which reads it. A null value
	 * here is shown as a connection error.
	 */
	private JSONObject mJsonRet;
	List<ScheduleData>mScheduleList;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（回転での作り直しを含む）に届いた結果は使わない
			if(isFinishing() || isDestroyed()){
				return;
			}
			//ダイアログを削除
			mWaitDialog.dismiss();
			// Cleared so that onDestroy skips dismissing it.
			mWaitDialog = null;

			// The OK button only closes the alert, and both error branches reuse this builder.
			AlertDialog.Builder alert = new AlertDialog.Builder(ScheduleActivity.this);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		    alert.setCancelable(true);
		    Resources r = ScheduleActivity.this.getResources();
			try {
				if (mJsonRet == null){
					alert.setTitle(r.getString(R.string.error));
					alert.setMessage(r.getString(R.string.err_connect));
					alert.create().show();
					return;
				}

				// 取得エラー（不明なクリニック・利用者など）
				if(!"OK".equals(mJsonRet.getString("ret"))){
					alert.setTitle(r.getString(R.string.err_getinfo_title));
					alert.setMessage(r.getString(R.string.err_getinfo));
					alert.create().show();
					return;
				}

				mScheduleList = new ArrayList<ScheduleData>();
				// 日付ごとの会計履歴を一覧用データに展開する
				JSONArray jsonarray = mJsonRet.getJSONArray("data");
				for (int i =0 ;i < jsonarray.length();i++) {
					JSONObject jsonChild = jsonarray.getJSONObject(i);
					String accountDate = jsonChild.getString("account_date");
					JSONArray accountHistData = jsonChild.getJSONArray("account_hist_data");
					for (int j =0 ;j < accountHistData.length();j++) {
						JSONObject jsonChildInner = accountHistData.getJSONObject(j);
						ScheduleData data = new ScheduleData();
						data.setShopName(jsonChildInner.getString("shop_name"));
						data.setTreatment(jsonChildInner.getString("treatment"));
						data.setDate(accountDate);
						mScheduleList.add(data);
					}
				}

				adapter = new ScheduleAdapter(ScheduleActivity.this, R.layout.schedulelist_item, mScheduleList);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_schedule);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//アクションバー部分を設定する
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("診察券");
		TextView medicalNoView = (TextView) findViewById(R.id.medicalNo);
		TextView userNameView = (TextView) findViewById(R.id.userName);
		String medicalNo = PreferencesAccess.readStr(this, "medicalno");
		String userName = PreferencesAccess.readStr(this, "username");
		// A null stored value is replaced by an empty string before setText.
		if(medicalNo == null || medicalNo == ""){
			medicalNo = "";
		}
		if(userName == null || userName == ""){
			userName = "";
		}
		medicalNoView.setText(medicalNo);
		userNameView.setText(userName);

		(findViewById(R.id.tab_barcode)).setOnClickListener(this);
		(findViewById(R.id.tab_point)).setOnClickListener(this);
		(findViewById(R.id.tab_schedule)).setOnClickListener(this);

		//フッタータブ
		(findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn5)).setOnClickListener(this);
		this.setBadge(PreferencesAccess.readInt(this, "badge"));

		//サーバーと通信処理
		Resources resources = getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(resources.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		//キードック
		OnKeyListener keydocer = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 検索キーと戻るキーが押された時の判定処理
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					//待機ダイアログをキャンセルする
					mCancelFlg = true;
				}
			    // Returning false keeps the dialog's default key handling, and the running thread
			    // is left as it is.
			    return false;
			}
		};

		mWaitDialog.setOnKeyListener(keydocer);
		// The dialog is shown before the thread starts, so it is already up when the handler
		// dismisses it.
		mWaitDialog.show();

		//ネットワークアクセス用のスレッドの開始
		mThread = new Thread(this);
		mThread.start();
    }

	@Override
	public void run() {
		//クリニックIDを取得
		int clinicid = PreferencesAccess.readInt(this,"clinicid");
		//ブランドIDを取得
		int branchid = PreferencesAccess.readInt(this,"branchid");
		//選択中のユーザーIDを取得
		int userid = PreferencesAccess.readInt(this, "select_userid");

		try {
			// When cancel was flagged before this check, no request is made but the handler
			// message is still sent.
			if(!mCancelFlg){
				// DBAへデータ取得要求
				Thread.sleep(10);
				DBA dba = new DBA();
				mJsonRet = dba.getAccount(clinicid, branchid ,userid);
			}else{
				//処理をキャンセルレベルフラグを初期化
				mCancelFlg = false;
			}
		} catch(InterruptedException e) {
		}
		// This is reached after a request, a skipped request or an interrupted sleep, which gives
		// the handler one message per thread in each of these cases.
		handler.sendEmptyMessage(0);

	}

	@Override
	public void onClick(View v) {
		clickTopTab(v,this.getClass());
		clickBottomTab(v,this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mJsonRet != null){
			mJsonRet = null;
		}

		if(mThread != null && !mThread.isAlive()){
			mThread = null;
		}

		if(mScheduleList != null){
			// The list is emptied before its reference is dropped, and it is the same object the
			// adapter was given.
			mScheduleList.clear();
			mScheduleList = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
