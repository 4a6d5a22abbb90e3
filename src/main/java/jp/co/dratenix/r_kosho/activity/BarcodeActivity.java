/*
 * Shows the patient card screen: init opens a spinner dialog and starts a thread that fetches the
 * next reservation and a badge count through DBA, then posts an empty message. The main-thread
 * handler closes the dialog, checks the login id and both responses, and fills the card with name,
 * medical number, zero-padded id, reservation, member rank, acceptance status and the telemedicine
 * button. It also draws a Code 128 barcode of the selected user id. mJsonRet, mJsonBadge and
 * mCancelFlg are shared between the worker thread and the handler, and reload restarts the
 * activity so the whole fetch runs again.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeActivity extends ActivityBase implements View.OnClickListener, Runnable {
	// JSONデータ
	private JSONObject mJsonRet = null;
	/**
	 * Written by run on the worker thread and read by the handler, like mJsonRet; a null in either
	 * is shown as a connection error.
	 */
	private JSONObject mJsonBadge = null;
	private Thread mThread;
	/**
	 * Set by the wait dialog's key listener on search or back; run checks it once, before
	 * fetching, and clears it.
	 */
	private boolean mCancelFlg=false;
	/**
	 * Logged-in id; when it is zero or negative the handler shows an error instead of the fetched
	 * data.
	 */
	int mUserId;
	/**
	 * Filled from the telemedicine fields; the telemedicine button opens it in a browser only when
	 * mReserveTodayFlg is 1.
	 */
	String mTelemedicalUrl = "";
	int mReserveTodayFlg = 0;
	/**
	 * Id sent with both requests, printed as ten digits and encoded into the barcode.
	 */
	int mSelectUserId;	
	
	// ダイアログ表示
	private ProgressDialog mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーにボタン配置用設定
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_barcode);
		// The custom title layout applies only because requestWindowFeature was called before
		// setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_btn_reload);

		((TextView) findViewById(R.id.title_name)).setText("診察券");

		// タブ初期化
		((Button) findViewById(R.id.tab_barcode)).setOnClickListener(this);
		((Button) findViewById(R.id.tab_point)).setOnClickListener(this);
		((Button) findViewById(R.id.tab_schedule)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.reloadBtn)).setOnClickListener(this);
		((Button) findViewById(R.id.reserveListBtn)).setOnClickListener(this);
		((Button) findViewById(R.id.telemedicalBtn)).setOnClickListener(this);

		// 下部タブ初期化
		((ImageButton) findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.bottom_btn5)).setOnClickListener(this);
		// 初期処理
		init();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/* 初期設定 */
	private void init() {
		// ユーザーID取得
		mUserId = PreferencesAccess.readInt(this, "userid");
		mSelectUserId = PreferencesAccess.readInt(this, "select_userid");
		Resources r = getResources();

		// ダイアログ処理
		mWaitDialog = new ProgressDialog(BarcodeActivity.this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// 検索キー・戻るキー対策
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The listener returns false, so the key is not consumed and the dialog still gets
				// its normal back handling; the flag just records the request.
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});

		// 処理中ダイアログ表示
		mWaitDialog.show();
		// 通信処理スレッド起動
		mThread = new Thread(BarcodeActivity.this);
		// The fetch runs in run() on this thread so the UI thread is not blocked by network calls.
		mThread.start();
	}

	// スレッド起動
	@Override
	public void run() {
		int clinicId;
		int branchId;
		clinicId = PreferencesAccess.readInt(getApplicationContext(),
				"clinicid");
		branchId = PreferencesAccess.readInt(this,
				"branchid");

		try {
			// キャンセルされたときは処理なし
			if (!mCancelFlg) {
				// 10ms待つ
				Thread.sleep(10);
				// 通信クラスのインスタンス
				DBA dba = new DBA();
				// Once past the flag check, pressing back no longer stops the fetch.
				mJsonRet = dba.getNextReserve(clinicId, branchId,mSelectUserId);
				// バッジ取得
				mJsonBadge = dba.getBadge(clinicId, branchId,mSelectUserId);
			} else {
				// No data is fetched on this path, so both JSON fields stay null and the handler
				// reports a connection error.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			// 何もしない
		}
		// Posted on every path, including interruption, so the handler gets the chance to close
		// the wait dialog.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created without a Looper argument, this Handler is bound to the main thread, so
	 * handleMessage may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（回転での作り直しやリロードを含む）に届いた結果は使わない
			if (isFinishing() || isDestroyed()) {
				return;
			}

			if (mWaitDialog != null) {
				// 処理中ダイアログ非表示
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder builer = new AlertDialog.Builder(BarcodeActivity.this);
			builer.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			builer.setCancelable(true);

			Resources r = getResources();
			try {
				// ユーザーIDが無い場合は処理をさせない
				if(mUserId <= 0){
					setErrorLeyout();
					builer.setTitle(r.getString(R.string.error));
					builer.setMessage("お客様情報が取得できませんでした。\n" +
							"お手数ですがMoreからログアウトし、再度ログインからやり直してください。");
					builer.create().show();
					return;
				}
				

				if (mJsonRet == null || mJsonBadge == null) {
					setErrorLeyout();
					builer.setTitle(r.getString(R.string.error));
					builer.setMessage(r.getString(R.string.err_connect));
					builer.create().show();
					return;
				}

				if (!("OK".equals(mJsonRet.getString("ret")))
						|| !("OK".equals(mJsonBadge.getString("ret")))) {
					// With no server message, the error layout is shown without any dialog.
					if ((!mJsonRet.has("msg"))
							|| "".equals(mJsonRet.getString("msg"))) {
						setErrorLeyout();
						return;
					}
					setErrorLeyout();
					builer.setTitle(r.getString(R.string.error));
					builer.setMessage(mJsonRet.getString("msg"));
					builer.create().show();
				}

				// 予約データ
				JSONObject data = mJsonRet.getJSONObject("data");
				// The badge arrives as a string; it is stored under "badge" so EtcActivity can
				// show the count without its own fetch.
				int badge = Integer.valueOf(mJsonBadge.getString("badge"));
				PreferencesAccess.writeInt(BarcodeActivity.this, "badge", badge);
				setBadge(badge);

				// JSONデータ出力
				String userName = data.getString("user_name");
				String medicalNo = data.getString("medical_no");
				String shopName = data.getString("shop_name");
				String date = data.getString("reserve_date");
				String time = data.getString("reserve_time");
				// 予約用
				TextView rd = (TextView) findViewById(R.id.reserveDate);
				TextView rp = (TextView) findViewById(R.id.reserveShopName);
				TextView rt = (TextView) findViewById(R.id.reserveTime);
				// 診察券用
				TextView ui = (TextView) findViewById(R.id.userid);
				TextView mn = (TextView) findViewById(R.id.medicalNo);
				TextView un = (TextView) findViewById(R.id.userName);
				TextView ur = (TextView) findViewById(R.id.userRankTitle);
				TextView rk = (TextView) findViewById(R.id.userRank);
				// 予約一覧ボタン
				Button rbtn = (Button) findViewById(R.id.reserveListBtn);
				Button tbtn = (Button) findViewById(R.id.telemedicalBtn);
				// 文字列整形
				String medicalNoStr = "";
				// A label is prefixed only to a non-empty number; for "123" the text is the
				// medical_no string followed by 123.
				if ((medicalNo != null) && (!"".equals(medicalNo))) {
					medicalNoStr = r.getString(R.string.medical_no) + medicalNo;
				}
				String userNameStr = "";
				if ((userName != null) && (!"".equals(userName))) {
					userNameStr = userName + " " + r.getString(R.string.sama);
				}

				// 表示して保存する
				mn.setText(medicalNoStr);
				un.setText(userNameStr);
				// Cached so setErrorLeyout can still show the last known number and name when a
				// later fetch fails.
				PreferencesAccess.writeStr(BarcodeActivity.this, "medicalno",		medicalNoStr);
				PreferencesAccess.writeStr(BarcodeActivity.this, "username",		userNameStr);

				if(mSelectUserId == 0)
				{
					mSelectUserId = 0;
				}
				// ユーザーIDは10桁文字列にしてあげる
				ui.setText(String.format("%1$010d", mSelectUserId));


				// Whether a reservation exists is judged only by the date; an empty date hides the
				// reservation-list button.
				if ((date != null) && (!"".equals(date))) {
					// 予約があるとき
					rp.setText(shopName);
					rd.setText(date);
					rt.setText(time);
					rbtn.setVisibility(View.VISIBLE);
				} else {
					// 予約がないとき
					rp.setText("");
					rd.setText("");
					rt.setText(r.getString(R.string.no_reaserve));
					rbtn.setVisibility(View.INVISIBLE);
				}

				// バーコードを付加
				makeBarcode(String.valueOf(mSelectUserId));

				// 会員ランク
				if ((data.getString("special_text") != null)
						&& (!"".equals(data.getString("special_text")))) {
					ur.setText("会員ランク");
					rk.setText(data.getString("special_text"));
					// The server color comes without the leading #, so "ff0000" becomes #ff0000,
					// red.
					rk.setBackgroundColor(Color.parseColor("#"
							+ data.getString("special_bg_color")));
				} else {
					ur.setText("");
					rk.setText("");
				}

				// 受付状態の表示
				setupAcceptStatus(data);
				// 遠隔診療表示
				if (data.has("telemedical_flg")) {
					// Flag 1 shows the button; with no reservation today it is greyed and a click
					// shows a warning instead of opening the URL.
					if (data.getInt("telemedical_flg") == 1) {
						tbtn.setVisibility(View.VISIBLE);
						mTelemedicalUrl = data.getString("telemedical_url");
						mReserveTodayFlg = data.getInt("reserve_today_flg");

						if (mReserveTodayFlg == 0) {
							tbtn.setBackgroundColor(Color.GRAY);
						}
					} else {
						tbtn.setVisibility(View.INVISIBLE);
					}
				} else {
					tbtn.setVisibility(View.INVISIBLE);
				}


			} catch (JSONException e) {
				// A missing key stops filling at that point; views already set keep their values.
				e.printStackTrace();
			}
		}

	};

	@Override
	public void onClick(View view) {
		// Both base-class tab helpers see every click; the switch below handles only this screen's
		// own buttons.
		clickTopTab(view, this.getClass());
		clickBottomTab(view, this.getClass());
		Intent intent;
		switch (view.getId()) {
		// リロード
		case R.id.reloadBtn:
			reload();
			break;
		// 予約一覧
		case R.id.reserveListBtn:
			intent = new Intent(BarcodeActivity.this, ReserveListActivity.class);
			startActivity(intent);
			break;
		// 遠隔診療
		case R.id.telemedicalBtn:
			// The URL opens only when the last fetch marked a reservation for today.
			if (mReserveTodayFlg == 1) {
				Uri uri = Uri.parse(mTelemedicalUrl);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				Resources r = getResources();
				AlertDialog.Builder builer = new AlertDialog.Builder(BarcodeActivity.this);
				builer.setMessage(r.getString(R.string.warning_telemedical));
				builer.create().show();
			}
			break;
		}
	}

	/* バーコードを生成 */
	private void makeBarcode(String data) {
		try {
			// スクリーンの横幅90%を幅とする
			int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.90);
			// 固定値を高さとする
			int height = 150;
			// バーコードをデータで生成
			// エンコーディング
			Code128Writer codeWriter = new Code128Writer();
			BitMatrix matrix = codeWriter.encode(data, BarcodeFormat.CODE_128,
					width, height);

			// Actual matrix dimensions are read back rather than assumed to match the requested
			// size.
			width = matrix.getWidth();
			height = matrix.getHeight();
			int[] pixels = new int[width * height];
			// 全てのピクセルを目指して
			for (int y = 0; y < height; y++) {
				// Pixels are row-major: (x, y) goes to y*width+x, matching setPixels with stride
				// width.
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = matrix.get(x, y) ? Color.BLACK
							: Color.WHITE;
				}
			}

			// ビットマップに生成したバーコードを設定
			Bitmap bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, width, 0, 0, width, height);
			ImageView img = (ImageView) findViewById(R.id.barcodeImg);
			img.setImageBitmap(bmp);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/* 受付状態のレイアウト設定 */
	private void setupAcceptStatus(JSONObject data) {
		String name;
		String time;
		String acceptSeqStr;
		int acceptSeq;

		try {
			// Any missing key or other exception lands in the catch and hides the acceptance
			// block.
			acceptSeq = data.getInt("accept_seq");
			name = data.getString("status_name");
			time = data.getString("update_date");

			LinearLayout l = (LinearLayout) findViewById(R.id.acceptInfo);
			// Only a positive number shows the block; 5 gives "受付番号:5".
			if (acceptSeq > 0) {
				acceptSeqStr = "受付番号:" + acceptSeq;
				TextView a = (TextView) findViewById(R.id.acceptSeq);
				a.setText(acceptSeqStr);
				TextView s = (TextView) findViewById(R.id.reserveState);
				s.setText(name);
				TextView t = (TextView) findViewById(R.id.updateTime);
				t.setText("最終更新日:" + time);
				l.setVisibility(View.VISIBLE);
			} else {
				l.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			LinearLayout l = (LinearLayout) findViewById(R.id.acceptInfo);
			l.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}

	}

	/* 通信エラー時のレイアウト設定 */
	private void setErrorLeyout() {
		// Hides the reservation area but keeps the card usable with the cached name, the id and
		// the barcode.
		LinearLayout rl = (LinearLayout)findViewById(R.id.reserveLayout);
		rl.setVisibility(View.INVISIBLE);
		
		String medicalNoStr = PreferencesAccess.readStr(this, "medicalno");
		String userNameStr = PreferencesAccess.readStr(this, "username");

		// 診察券用
		TextView ui = (TextView) findViewById(R.id.userid);
		TextView un = (TextView) findViewById(R.id.userName);


		if ((medicalNoStr != null) && ("".equals(medicalNoStr))) {
			
		}	
		if ((userNameStr != null) && ("".equals(userNameStr))) {
			userNameStr = userNameStr;
		}
		un.setText(userNameStr);
		
		if(mSelectUserId == 0)
		{
			mUserId = 0;
		}
		// ユーザーIDは10桁文字列にしてあげる
		ui.setText(String.format("%1$010d", mSelectUserId));
		// The barcode is drawn from mSelectUserId even when the fetch failed.
		makeBarcode(String.valueOf(mSelectUserId));

	}

	/* リロード */
	public void reload() {
		// Reusing this activity's own intent with no animation makes the new instance rerun init;
		// the old instance is finishing, so its handler ignores any late result.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// オブジェクト破棄
		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// Only a thread that has finished is released; a running fetch keeps its reference and may
		// still post to the handler, which then does nothing.
		if ((mThread != null) && (!mThread.isAlive())) {
			mThread = null;
		}
		// 処理中ダイアログを閉じる
		if (mWaitDialog != null) {
			// Dismissed here because the handler skips dismissal once the activity is finishing.
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

}
