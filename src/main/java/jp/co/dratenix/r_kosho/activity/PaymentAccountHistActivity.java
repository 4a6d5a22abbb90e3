/*
 * Shows a user's payment history as a flat list. initData shows a spinner and starts a worker on
 * run, which reads the clinic id and the selected user id from preferences. run calls
 * DBA.getPaymentAccount unless a cancel key was pressed first, then posts message 0 to handler.
 * handleMessage closes the spinner and either shows an error alert or expands each payment in
 * "data" into one row per item for a ScheduleAdapter. mCancelFlg is the only link from the
 * spinner's key listener to the worker.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class PaymentAccountHistActivity extends ListActivityBase implements OnClickListener,Runnable{
	/**
	 * Set on the main thread by the spinner's key listener and read once by run before the fetch.
	 * run clears it when it skips the fetch.
	 */
	private boolean mCancelFlg = false;
	/**
	 * One dialog per screen; handleMessage nulls it after dismissing.
	 */
	private ProgressDialog mWaitDialog = null;
	private Thread mThread;
	private JSONObject mJsonRet;

	List<ScheduleData> mScheduleList;
	ScheduleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used here only to read the clinic name shown in the title
		// bar.
		Context context = this.getApplicationContext();
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_account_payment_hist);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//titlebarの設定
		TextView titletv = (TextView) findViewById(R.id.title);
		String clinicname = PreferencesAccess.readStr(context,"clinicname");
		titletv.setText(clinicname);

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
			   	//検索ボタン(KEYCODE_SEARCH) 戻るボタン(KEYCODE_BACK)
				if(KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode)
					mCancelFlg = true;
				// Returning false lets Back still reach the dialog's default handling after the
				// flag is set.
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
		int	select_userid;

		clinicid = PreferencesAccess.readInt(this, "clinicid");
		select_userid = PreferencesAccess.readInt(this, "select_userid");
		try {
			// The flag matters only if Back or Search was pressed before this check. After that,
			// the fetch runs to completion.
			if(!mCancelFlg){
				Thread.sleep(10);
				DBA dba = new DBA();
				mJsonRet = dba.getPaymentAccount(clinicid,select_userid);
			}
			else{
				// A skipped fetch leaves mJsonRet null, so the handler shows the connection error
				// rather than an empty list.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		handler.sendEmptyMessage(0);
	}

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

			AlertDialog.Builder md = new AlertDialog.Builder(PaymentAccountHistActivity.this)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			md.setCancelable(true);

			Resources res = getResources();

			try {
				if(mJsonRet == null){
					md.setTitle(res.getString(R.string.error));
					md.setMessage(res.getString(R.string.err_connect));
					md.create().show();
					return;
				}
				String result = mJsonRet.getString("ret");
				// 取得エラー（不明なクリニック・利用者など）
				if(!"OK".equals(result)){
					md.setTitle(res.getString(R.string.err_getinfo_title));
					md.setMessage(res.getString(R.string.err_getinfo));
					md.create().show();
					return;
				}

				mScheduleList = new ArrayList<ScheduleData>();

				JSONArray jsonArray = mJsonRet.getJSONArray("data");

				// Each outer entry is one payment with its date and total, and each inner
				// account_hist_data item becomes its own row. A payment with three items gives
				// three rows.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String account_date = jsonObject.getString("account_date");
					String total_amount = jsonObject.getString("total_amount");
					// データを取り出し
					JSONArray jsonArraySub = jsonObject.getJSONArray("account_hist_data");
					for (int j = 0; j < jsonArraySub.length(); j++) {
						JSONObject jsonObjectSub = jsonArraySub.getJSONObject(j);
						ScheduleData schedule = new ScheduleData();
						String payment_id = jsonObjectSub.getString("account_id");
						schedule.setAccountId(payment_id);

						String shop_name = jsonObjectSub.getString("shop_name");
						schedule.setShopName(shop_name);

						// For example, treatment T and amount 500 give "T  500円", with two spaces
						// before the amount.
						String contents = jsonObjectSub.getString("treatment")+"  "+jsonObjectSub.getString("amount")+"円";
						schedule.setTreatment(contents);

						// All rows of one payment repeat this line. For example, account_date D
						// and total_amount 1500 give "D 決済金額:1500円".
						String nextDate = account_date  +" 決済金額:"+total_amount+"円";
						schedule.setDate(nextDate);

						mScheduleList.add(schedule);
					}
				}
				// データをセット
				adapter = new ScheduleAdapter(getApplicationContext(),R.layout.schedulelist_item, mScheduleList);
				// If any key is missing, JSONException stops parsing before this point, so no
				// adapter is set.
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Every click goes to both base-class tab helpers, each given the view and this screen's
		// class.
		clickTopTab(v,this.getClass());
		clickBottomTab(v,this.getClass());
	}
	// アクティビティ終了時に呼ばれる
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(null != mJsonRet)
			mJsonRet = null;
		//スレッド破棄
		if( null != mThread && !mThread.isAlive()){
			// The thread reference is dropped only once the worker has ended. A later message from
			// a running worker is ignored by the isFinishing/isDestroyed check.
			mThread = null;
		}
		if(mScheduleList != null){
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
