/*
 * Shows the point card screen. onCreate wires the three top tabs, the five bottom buttons, the
 * badge, and the medical number and user name from preferences. initData then shows a spinner and
 * starts a worker on run. run fetches points with DBA.getPoint for the stored clinic, branch and
 * selected user unless a cancel key was pressed first, then posts message 0 to handler.
 * handleMessage closes the spinner and shows an error alert for a missing or non-"OK" response.
 * Otherwise it fills in the point total and a list with one row per point entry.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.ListActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.data.PointData;
import jp.co.dratenix.r_kosho.list.PointAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends ListActivityBase implements OnClickListener,Runnable{
	/**
	 * Found in onCreate, and written only by handleMessage with the "point_sum" total.
	 */
	TextView mPointSumText;
	private boolean mCancelFlg = false;
	/**
	 * One dialog per screen; handleMessage nulls it after dismissing.
	 */
	private ProgressDialog mWaitDialog = null;
	private Thread mThread;
	private JSONObject mJsonRet;

	List<PointData> mPointList;
	PointAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_point);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//titlebarの設定
		TextView titletv = (TextView) findViewById(R.id.title);
		titletv.setText("診察券");

		// TABの設定
		Button btn = (Button)findViewById(R.id.tab_barcode);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.tab_point);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.tab_schedule);
		btn.setOnClickListener(this);

		// Bottom menuの設定
		ImageButton ib = (ImageButton)findViewById(R.id.bottom_btn1);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.bottom_btn2);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.bottom_btn3);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.bottom_btn4);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.bottom_btn5);
		ib.setOnClickListener(this);

		// バッチの設定
		int badge = PreferencesAccess.readInt(this,"badge");
		// Shows the news badge count stored in preferences, the same value the news screen resets
		// to 0.
		setBadge(badge);

		this.mPointSumText = (TextView)findViewById(R.id.pointSum);
		TextView medicalNoText = (TextView)findViewById(R.id.medicalNo);
		TextView userText = (TextView)findViewById(R.id.userName);
		String medicalNo = PreferencesAccess.readStr(this, "medicalno");
		String userName = PreferencesAccess.readStr(this, "username");
		medicalNoText.setText((medicalNo==null||medicalNo=="")?"":medicalNo);
		userText.setText((userName==null||userName=="")?"":userName);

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
		int	branchid;
		int	select_userid;

		clinicid = PreferencesAccess.readInt(this, "clinicid");
		branchid = PreferencesAccess.readInt(this, "branchid");
		select_userid = PreferencesAccess.readInt(this, "select_userid");

		try {
			// The cancel takes effect only if Back or Search was pressed before this check. A
			// skipped fetch leaves mJsonRet null, so the handler shows the connection error.
			if(!mCancelFlg){
				Thread.sleep(10);
				DBA dba = new DBA();
				mJsonRet = dba.getPoint(clinicid,branchid,select_userid);
				// Prints the raw response to standard output.
				System.out.println("ポイント情報"+mJsonRet);
			}
			else{
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
		}
		// The message is sent on success, on cancel and after an interrupt, so handleMessage gets
		// a chance to close the spinner.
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

			AlertDialog.Builder md = new AlertDialog.Builder(PointActivity.this)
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
				// point_sum must be present as an integer. Otherwise getInt throws, the catch only
				// logs it, and neither the total nor the list is filled.
				int pointSum = mJsonRet.getInt("point_sum");
				mPointSumText.setText(String.valueOf(pointSum));

				mPointList = new ArrayList<PointData>();
					JSONArray jsonArray = mJsonRet.getJSONArray("data");
					System.out.println("ポイント一覧"+jsonArray);

					// Flattens days into rows: each item in a day's point_data becomes a row
					// carrying that day's point_day. A day with two entries gives two rows with
					// the same day.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String point_day = jsonObject.getString("point_day");
						JSONArray jsonArraySub = jsonObject.getJSONArray("point_data");
						for (int j = 0; j < jsonArraySub.length(); j++) {
							JSONObject jsonObjectSub = jsonArraySub.getJSONObject(j);
							PointData pointData = new PointData();
							// point is read as an int, so a value that is not numeric throws and
							// stops the whole parse, leaving no adapter set.
							pointData.setPoint(jsonObjectSub.getInt("point"));
							pointData.setPointTime(jsonObjectSub.getString("point_time"));
							pointData.setRemarks(jsonObjectSub.getString("remarks"));
							pointData.setPointDay(point_day);
							mPointList.add(pointData);
						}
					}

				// データをセット
				adapter = new PointAdapter(PointActivity.this,R.layout.pointlist_item, mPointList);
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
			// The reference is dropped only if the worker has ended. A still-running worker's
			// message is ignored by the isFinishing/isDestroyed check.
			mThread = null;
		}
		if(mPointList != null){
			mPointList.clear();
			mPointList = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			// This covers leaving before the response arrives, because handleMessage then returns
			// without dismissing the spinner.
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
