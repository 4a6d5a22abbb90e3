/*
 * Lists the selected user's upcoming reservations. onCreate fills the header from preferences,
 * shows a spinner and starts a worker thread on run. run reads the clinic, branch and selected
 * user IDs into fields, calls DBA.getFutureReserve unless a cancel was flagged, and then sends an
 * empty message. The handler belongs to the UI thread that built the activity. It dismisses the
 * spinner and either shows an error alert or turns the "data" array into ReserveData rows for a
 * ReserveAdapter. The ID fields are written by the worker before it sends the message and are read
 * by the handler afterwards.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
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
import jp.co.dratenix.r_kosho.data.ReserveData;
import jp.co.dratenix.r_kosho.list.ReserveAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約一覧画面
 *
 */
public class ReserveListActivity extends ListActivityBase implements OnClickListener,Runnable {
	private ProgressDialog mWaitDialog = null;
	/**
	 * Set by the dialog's key listener on back or search. run checks it only once, before the
	 * request, and resets it when it is set.
	 */
	private boolean mCancelFlg = false;
	private Thread mThread;
	ReserveAdapter adapter;
	/**
	 * Written by the worker and read by the handler. When it is null at that point, the handler
	 * shows the connection error alert.
	 */
	private JSONObject mJsonRet;
	List<ReserveData>mReserveList;
	/**
	 * These three are filled in by run and then handed to the adapter, so each row knows the
	 * clinic, branch and user.
	 */
	int mClinicId;
	int mUserId;
	int mBranchId;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（回転での作り直しを含む）に届いた結果は使わない
			if(isFinishing() || isDestroyed()){
				return;
			}
			//ダイアログを削除
			mWaitDialog.dismiss();
			// Cleared so that onDestroy does not dismiss this dialog a second time.
			mWaitDialog = null;

			// Both error branches share this builder, and its OK button only closes the alert.
			AlertDialog.Builder alert = new AlertDialog.Builder(ReserveListActivity.this);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		    alert.setCancelable(true);
		    Resources r = ReserveListActivity.this.getResources();
			try {
				if (mJsonRet == null){
					alert.setTitle(r.getString(R.string.error));
					alert.setMessage(r.getString(R.string.err_connect));
					alert.create().show();
					return;
				}

				String ret = mJsonRet.getString("ret");
				// 取得エラー（不明なクリニック・利用者など）
				if(!"OK".equals(ret)){
					alert.setTitle(r.getString(R.string.err_getinfo_title));
					alert.setMessage(r.getString(R.string.err_getinfo));
					alert.create().show();
					return;
				}

				mReserveList = new ArrayList<ReserveData>();

				// Each element becomes one row. is_cancel equal to 1 gives cancelFlg true, and any
				// other number gives false, so 0 or 2 both mean not cancelled.
				JSONArray jsonarray = mJsonRet.getJSONArray("data");
				for (int i =0 ;i < jsonarray.length();i++) {
					JSONObject jsonChild = jsonarray.getJSONObject(i);

					ReserveData data = new ReserveData();
					data.setReserveId(jsonChild.getInt("r_id"));
					data.setReserveDate(jsonChild.getString("date"));
					data.setReserveTime(jsonChild.getString("start_time"));
					data.setTreatment(jsonChild.getString("s_name"));
					if(1 == jsonChild.getInt("is_cancel")){
						data.setCancelFlg(true);
					}else{
						data.setCancelFlg(false);
					}
					mReserveList.add(data);
				}

				adapter = new ReserveAdapter(ReserveListActivity.this, R.layout.reservelist_item, mReserveList,mUserId,mClinicId,mBranchId);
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
		setContentView(R.layout.activity_reserve_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//アクションバー部分を設定する
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("予約一覧");
		TextView medicalNoView = (TextView) findViewById(R.id.medicalNo);
		TextView userNameView = (TextView) findViewById(R.id.userName);
		String medicalNo = PreferencesAccess.readStr(this, "medicalno");
		String userName = PreferencesAccess.readStr(this, "username");
		// A null stored value is replaced by an empty string before setText.
		if(medicalNo == null || medicalNo == ""){
			medicalNo = "";
		}
		medicalNoView.setText(medicalNo);
		if(userName == null || userName == ""){
			userName = "";
		}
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
			    // Returning false keeps the dialog's default key handling. The worker thread is
			    // not stopped here; only the flag is set.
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
		mClinicId = PreferencesAccess.readInt(this,"clinicid");
		//ブランドIDを取得
		mBranchId = PreferencesAccess.readInt(this,"branchid");
		//選択中のユーザーIDを取得
		mUserId = PreferencesAccess.readInt(this, "select_userid");

		try {
			// If back or search was pressed before this point, no request is made, mJsonRet stays
			// as it was, and the handler still runs.
			if(!mCancelFlg){
				// DBAへデータ取得要求
				Thread.sleep(10);
				DBA dba = new DBA();
				mJsonRet = dba.getFutureReserve(mClinicId, mBranchId, mUserId);
			}else{
				//処理をキャンセルレベルフラグを初期化
				mCancelFlg = false;
			}
		} catch(InterruptedException e) {
		}
		// This is reached after a request, a skipped request or an interrupted sleep, so the
		// handler gets its one message in each of these cases.
		handler.sendEmptyMessage(0);

	}

	@Override
	public void onClick(View v) {
		// Every click is passed to both tab helpers before the id check below.
		clickTopTab(v,this.getClass());
		clickBottomTab(v,this.getClass());
		if(1 == v.getId()){
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mJsonRet != null){
			mJsonRet = null;
		}

		// The reference is dropped only when the thread has finished; a running thread is left as
		// is, and its result is not used.
		if(mThread != null && !mThread.isAlive()){
			mThread = null;
		}

		if(mReserveList != null){
			// The list is emptied before its reference is dropped, and it is the same object the
			// adapter was given.
			mReserveList.clear();
			mReserveList = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
