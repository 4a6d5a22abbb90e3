/*
 * Login screen: it checks that the mail and password fields are both filled, shows a spinner and
 * runs the login request on a worker thread. The worker in run reads the stored clinic id and push
 * registration id, calls DBA.login and posts an empty message to handler. handler then runs on the
 * main thread and either reports a connection or login error, or saves the returned user data to
 * preferences and opens BarcodeActivity. The key listener, run and handler share mCancelFlg and
 * mJsonRet.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン画面<br>
 */
public class LoginActivity extends ActivityBase implements View.OnClickListener, Runnable
{
	/**
	 * Login button in the custom title bar; onClick compares the clicked view to it by identity.
	 */
	private Button mLoginBtn;
	private Thread mThread;
	/**
	 * Last reply from DBA.login; handler treats null as no connection.
	 */
	private JSONObject mJsonRet = null;
	private ProgressDialog mWaitDialog;
	/**
	 * Set when Back or Search is pressed on the spinner; run checks it once, before sending the
	 * request.
	 */
	private boolean mCancelFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, and setFeatureInt after it,
		// for the custom title layout to be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.login);

		//ログインボタン押下処理
        mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
        mLoginBtn.setOnClickListener(this);

	}

	public void onClick(View view) {
		if(view == mLoginBtn){
			TextView mailView = (TextView) findViewById(R.id.editTextMail);
			TextView pwdView = (TextView) findViewById(R.id.editTextPwd);

			String mail = mailView.getText().toString();
			String pwd = pwdView.getText().toString();

			// Both fields must be non-empty; a field holding only spaces still counts as filled.
			if(!"".equals(mail) && !"".equals(pwd)){
				login();
			}else{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.error);
				adb.setMessage(R.string.err_empty);
				adb.show();
			}
		}
	}

	/**
	 * ログイン処理<br>
	 * 待機ダイアログを表示し、ログイン通信スレッドを開始する<br>
	 */
	private void login(){
		Resources r = getResources();
		mWaitDialog = new ProgressDialog(LoginActivity.this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The listener returns false, so the dialog still handles the key itself after the flag is
		// set.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BACK:
					mCancelFlg = true;
					break;
				}
				return false;
			}
		});
		mWaitDialog.show();
		// 前回の通信中に戻るキーで立てたフラグで、今回の通信を飛ばさない
		mCancelFlg = false;
		// Each attempt starts a new thread whose body is this activity's run.
		mThread = new Thread(this);
		mThread.start();
	}


	/**
	 *
	 * スレッド処理<br>
	 */
	public void run(){
		int clinicid = PreferencesAccess.readInt(LoginActivity.this, "clinicid");
		String regid = PreferencesAccess.readStr(LoginActivity.this, "regid");
		try{
			// On cancel, the flag is cleared so the next attempt is not skipped, and no request is
			// sent.
			if (!mCancelFlg) {
				Thread.sleep(10);
				TextView mailView = (TextView) findViewById(R.id.editTextMail);
				TextView pwdView = (TextView) findViewById(R.id.editTextPwd);

				String mail = mailView.getText().toString();
				String pwd = pwdView.getText().toString();

				DBA dba = new DBA();
				mJsonRet = dba.login(clinicid, mail, pwd, regid);
			}else{
				mCancelFlg = false;
			}
		}catch(InterruptedException e){}
		// Sent on every path, including cancel and interrupt, so the spinner is always dismissed.
		handler.sendEmptyMessage(0);
	}


	/**
	 * スレッド後処理<br>
	 * ログイン結果を受け取り、正規ログインの場合はバーコード画面へ遷移する
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(mWaitDialog != null){
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(LoginActivity.this);

		    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
		    });

		    adb.setCancelable(true);

		    Resources r = getResources();
		    try {
		    	if(mJsonRet == null){
		    		adb.setTitle(r.getString(R.string.error));
		    		adb.setMessage(r.getString(R.string.err_connect));
		    		adb.create().show();
			    }else{
			    	// Any reply other than "OK" gets the login error. A missing field throws
			    	// JSONException, which is only printed, so no dialog appears.
			    	if("OK".equals(mJsonRet.getString("ret"))){
				        JSONObject result = mJsonRet.getJSONObject("data");
				        String userid = result.getString("user_id");
				        String mail = result.getString("mail");
				        String pwd = result.getString("pwd");
				        int badgeNum = result.getInt("badge_num");

				        // user_id arrives as a string and is parsed; for example "42" stores 42
				        // under both userid and select_userid.
				        PreferencesAccess.writeInt(LoginActivity.this, "userid", Integer.valueOf(userid));
				        PreferencesAccess.writeInt(LoginActivity.this, "select_userid", Integer.valueOf(userid));
				        // MainActivity sends the user straight to BarcodeActivity when status is 1
				        // and userid is above 0.
				        PreferencesAccess.writeInt(LoginActivity.this, "status", 1);
				        PreferencesAccess.writeStr(LoginActivity.this, "mail", mail);
				        PreferencesAccess.writeStr(LoginActivity.this, "pass", pwd);
				        PreferencesAccess.writeStr(LoginActivity.this, "username", "");
				        PreferencesAccess.writeStr(LoginActivity.this, "medicalno", "");
				        PreferencesAccess.writeInt(LoginActivity.this, "badge", badgeNum);
				        Intent intent = new Intent(LoginActivity.this, BarcodeActivity.class);
				        startActivity(intent);
			    	    // Finishing removes the login screen, so Back from the barcode screen does
			    	    // not return to it.
			    	    finish();
			    	}else{
			    		adb.setTitle(r.getString(R.string.err_login_title));
			    		adb.setMessage(r.getString(R.string.err_login));
			    		adb.create().show();
			    	}
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy(){
		super.onDestroy();
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
