/*
 * Lists clinics and stores the one the user picks. onCreate sets up the title and footer tabs, and
 * initData shows a spinner and starts a worker thread on run. run passes the stored clinic ID to
 * DBA.getAllClinic, keeps the JSON result and sends an empty message. The handler, on the UI
 * thread, dismisses the spinner and either shows an error alert or builds ClinicData rows from
 * "clinicList" for a ClinicAdapter. A tap on a row writes that row's clinic and branch IDs to
 * preferences and opens the barcode screen. There is no cancel flag here, and footer taps are
 * routed by this class's own onClick.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.ListActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.data.ClinicData;
import jp.co.dratenix.r_kosho.list.ClinicAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クリニック選択画面
 *
 */
public class SelectClinicActivity extends ListActivityBase implements OnClickListener,Runnable {
	private ProgressDialog mWaitDialog = null;
	/**
	 * Rows are built by the handler, and the same list is handed to the adapter.
	 */
	List<ClinicData>mShopList;
	ClinicAdapter adapter;
	/**
	 * Written by the worker and read by the handler. A null value at that point is reported as a
	 * connection error.
	 */
	private JSONObject mJsonRet;
	private Thread mThread;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（回転での作り直しを含む）に届いた結果は使わない
			if(isFinishing() || isDestroyed()){
				return;
			}
			//ダイアログを削除
			mWaitDialog.dismiss();
			// Cleared so that onDestroy does not dismiss it a second time.
			mWaitDialog = null;

			// Both error branches reuse this builder, and its OK button only closes the alert.
			AlertDialog.Builder alert = new AlertDialog.Builder(SelectClinicActivity.this);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		    alert.setCancelable(true);
		    Resources r = SelectClinicActivity.this.getResources();
			try {
				if (mJsonRet == null){
					alert.setTitle(r.getString(R.string.error));
					alert.setMessage(r.getString(R.string.err_connect));
					alert.create().show();
					return;
				}

				String ret = mJsonRet.getString("ret");
				// A status other than "OK" shows an info-fetch error alert.
				if(!"OK".equals(ret)){
					alert.setTitle(r.getString(R.string.err_getinfo_title));
					alert.setMessage(r.getString(R.string.err_getinfo));
					alert.create().show();
					return;
				}

				mShopList = new ArrayList<ClinicData>();

				// Each element needs clinic_id and name. An array of three elements gives three
				// rows in server order, and an empty array gives an empty list.
				JSONArray jsonarray = mJsonRet.getJSONArray("clinicList");
				for (int i =0 ;i < jsonarray.length();i++) {
					JSONObject jsonChild = jsonarray.getJSONObject(i);
					ClinicData data = new ClinicData();
					data.setId(jsonChild.getInt("clinic_id"));
					data.setName(jsonChild.getString("name"));
					mShopList.add(data);
				}

				adapter = new ClinicAdapter(SelectClinicActivity.this, R.layout.list_item, mShopList);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				// If a key is missing, parsing stops here and no adapter is set.
				e.printStackTrace();
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_clinic);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//アクションバー部分を設定する
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("クリニック選択");

		//フッタータブ
		(findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		(findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		// Runs after the layout is in place, so the dialog and the thread start only once the
		// views exist.
		initData();
    }

	private void initData() {
		Resources resources = getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(resources.getString(R.string.msg_wait));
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
		// The dialog is shown before the thread starts, so the handler has a dialog to dismiss.
		mWaitDialog.show();

		//サーバーと通信処理
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// The currently stored clinic ID is sent with the request, before any new choice is
		// written.
		int clinicid = PreferencesAccess.readInt(this,"clinicid");
		try {
			// DBAへデータ取得要求
			Thread.sleep(10);
			DBA dba = new DBA();
			mJsonRet = dba.getAllClinic(clinicid);
		} catch(InterruptedException e) {
		}
		// This is reached after a request or an interrupted sleep, so the handler runs once for
		// each thread in both of these cases.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		//選択されたクリニックを記録
		ClinicData selectedShop = (ClinicData) l.getItemAtPosition(position);
		PreferencesAccess.writeInt(this,"clinicid",selectedShop.getId());
		PreferencesAccess.writeInt(this,"branchid",selectedShop.getBranchId());

		//次画面へ遷移
		Intent intent = new Intent(this, BarcodeActivity.class);
		startActivity(intent);
		// finish removes this screen, so back from the barcode screen does not return to clinic
		// selection.
		finish();
	}

	@Override
	public void onClick(View v) {
		//下部タブ
		if (R.id.bottom_btn1 == v.getId()) {
			//バーコード画面へ
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			// Each footer choice except the second starts its screen and then finishes this one.
			finish();
		} else if (R.id.bottom_btn2 == v.getId()) {
			//ポイント一覧は何もしない
		} else if (R.id.bottom_btn3 == v.getId()) {
			//お知らせへ
			Intent intent = new Intent(this, NewsListActivity.class);
			startActivity(intent);
			finish();
		} else if (R.id.bottom_btn4 == v.getId()) {
			//予約画面へ
			Intent intent = new Intent(this, ReserveActivity.class);
			startActivity(intent);
			finish();
		} else if (R.id.bottom_btn5 == v.getId()) {
			//その他画面へ
			Intent intent = new Intent(this, EtcActivity.class);
			startActivity(intent);
			finish();
		}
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

		if(mShopList != null){
			// The list is emptied before its reference is dropped, and it is the same object the
			// adapter holds.
			mShopList.clear();
			mShopList = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
