/*
 * Screen for changing the stored mail address and password. onCreate fills the mail field and
 * keeps the stored mail and password for validation. onClick reads the fields, and check either
 * shows the first error or lets a spinner and worker thread call DBA.updateMyData. handler writes
 * the new mail, and the new password if one was typed, back to preferences, returns result 1, and
 * finishes once OK is pressed.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報変更画面<br>
 */
public class MyEditActivity extends ActivityBase implements View.OnClickListener, Runnable
{
	private Thread mThread;
	private ProgressDialog mWaitDialog;
	private JSONObject mJsonRet;
	private boolean mCancelFlg = false;
	/**
	 * Stored mail; check compares it with the field to detect an unchanged form.
	 */
	private String mMail;
	/**
	 * Stored password; the "current password" field must equal it.
	 */
	private String mPwd;
	/**
	 * Captured on click so handler can save it after a successful update.
	 */
	private String mNewMail;
	/**
	 * Captured on click; empty means only the mail is being changed.
	 */
	private String mNewPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myedit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("ユーザー情報変更");

		//変更ボタン押下処理
        Button editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setOnClickListener(this);

        //メールアドレス取得
        mMail = PreferencesAccess.readStr(this, "mail");
        EditText currentMail = (EditText) findViewById(R.id.editMail);
        currentMail.setText(mMail);
        mPwd = PreferencesAccess.readStr(this, "pass");
	}

	/**
	 * 変更ボタン押下処理<br>
	 */
	public void onClick(View view) {
		EditText mailView = (EditText) findViewById(R.id.editMail);
		mNewMail = mailView.getText().toString();
		EditText nowPwdView = (EditText) findViewById(R.id.editNowPwd);
		String nowPwd = nowPwdView.getText().toString();
		EditText newPwdView = (EditText) findViewById(R.id.editNewPwd);
		mNewPwd = newPwdView.getText().toString();
		EditText renewPwdView = (EditText) findViewById(R.id.editRenewPwd);
		String renewPwd = renewPwdView.getText().toString();
		if(check(mNewMail, nowPwd, mNewPwd, renewPwd)){
			Resources r = getResources();
			mWaitDialog = new ProgressDialog(MyEditActivity.this);
			mWaitDialog.setMessage(r.getString(R.string.msg_wait));
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
			//ダイアログ表示
			mWaitDialog.show();
			// 前回の通信中に戻るキーで立てたフラグで、今回の通信を飛ばさない
			mCancelFlg = false;
			//スレッド実行
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Only the first failing rule sets errMsg. With all three password fields empty, the form
	 * fails only if the mail is unchanged; otherwise every password field must be filled, the
	 * current one must match the stored one, the two new ones must match, and the new one needs at
	 * least 4 characters. For example, a correct current password with new and repeated "abc"
	 * fails on length, since 3 < 4.
	 */
	private boolean check(String mail, String nowPwd, String newPwd, String renewPwd){
		String errMsg = "";
		if("".equals(mail)){
			errMsg = getResources().getString(R.string.err_no_mail);
		}else if("".equals(nowPwd) && "".equals(newPwd) && "".equals(renewPwd)){
			if(mail.equals(mMail)){
				errMsg = getResources().getString(R.string.warn_no_edit);
			}
		}else if("".equals(nowPwd)){
			errMsg = getResources().getString(R.string.err_no_now_pass);
		}else if("".equals(newPwd)){
			errMsg = getResources().getString(R.string.err_no_new_pass);
		}else if("".equals(renewPwd)){
			errMsg = getResources().getString(R.string.err_no_renew_pass);
		}else if(!nowPwd.equals(mPwd)){
			errMsg = getResources().getString(R.string.err_now_pass);
		}else if(!newPwd.equals(renewPwd)){
			errMsg = getResources().getString(R.string.err_not_same_pass);
        }else if(4 > newPwd.length()){
            errMsg = getResources().getString(R.string.err_short_pass);
        }

	    // An empty errMsg means every rule passed.
	    if(!"".equals(errMsg)){
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// 処理なし
			    }
		    });
	    	adb.setCancelable(true);
	    	adb.setMessage(errMsg);
	    	adb.create().show();
	    	return false;
	    }
		return true;
	}

	/**
	 * スレッド処理<br>
	 */
	public void run(){
		int clinicid = PreferencesAccess.readInt(this, "clinicid");
		int userid = PreferencesAccess.readInt(this, "userid");
		try{
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA dba = new DBA();
				// The fields are read again on the worker; toPass is empty for a mail-only change.
				EditText mailView = (EditText) findViewById(R.id.editMail);
				EditText passView = (EditText) findViewById(R.id.editNewPwd);
				String toMail = mailView.getText().toString();
				String toPass = passView.getText().toString();
				// The reply is stored for handler; it is left unchanged when the request is
				// skipped.
				mJsonRet = dba.updateMyData(clinicid, userid, toMail, toPass);
			}else{
				mCancelFlg = false;
			}
		}catch(InterruptedException e){}
		handler.sendEmptyMessage(0);
	}

	/**
	 * スレッド後処理<br>
	 * 更新結果を受け取り、成功時は保存済みのユーザー情報を更新する
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// 戻るキーの後に再送したときは、先の結果で閉じていることがある
			if(mWaitDialog != null){
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(MyEditActivity.this);


			// Not cancelable, so the success dialog can only be closed with OK, which finishes the
			// screen.
			adb.setCancelable(false);
			// Stays null if "ret" is missing; that case falls through to the error dialog below.
			String ret = null;
			try {
				if(mJsonRet != null){
					ret = mJsonRet.getString("ret");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    Resources r = getResources();
		    if(mJsonRet == null){
		    	adb.setTitle(r.getString(R.string.error));
		    	adb.setMessage(r.getString(R.string.err_connect));
		    	adb.create().show();
		    }else{
		    	if(ret != null && "OK".equals(ret)){
		    		// ユーザー情報を更新（パスワードは新しく入力されたときのみ）
		    		PreferencesAccess.writeStr(MyEditActivity.this, "mail", mNewMail);
		    		// An empty new password means the mail-only path, so the stored password is
		    		// kept.
		    		if(!"".equals(mNewPwd)) PreferencesAccess.writeStr(MyEditActivity.this, "pass", mNewPwd);
		    		// Returns result code 1 to the activity that started this screen.
		    		setResult(1);

		    		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			finish();
			    		}
		    		});
		    		adb.setMessage(r.getString(R.string.update_success));
		    		adb.create().show();
		    	}else{
		    		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// 処理なし
			    		}
		    		});
		    		// Every reply other than "OK" shows the login error strings.
		    		adb.setTitle(r.getString(R.string.err_login_title));
		    		adb.setMessage(r.getString(R.string.err_login));
		    		adb.create().show();
		    	}
		    }
		}
	};

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Only a finished thread reference is dropped; a thread still running is left alone.
		if(mThread != null && !mThread.isAlive()){
			mThread = null;
		}
		if(mJsonRet != null){
			mJsonRet = null;
		}
		//待機ダイアログを閉じる
		if(mWaitDialog != null){
			// Dismisses a spinner still showing so the window does not outlive the activity.
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}
}
