/*
 * Start screen. It stores clinic id 1 and the clinic name, creates the notification channel, and
 * saves the Firebase Messaging token as "regid" for LoginActivity. On each resume until an
 * announcement has been shown, it fetches one on a worker thread. One run method serves two
 * requests chosen by mPostType: 0 calls getAnnounce with the app version, and 1 (started by
 * checkClinic) calls getAllClinic. handler shows errors or the announcement on the main thread,
 * or, for type 1, opens BarcodeActivity or SelectClinicActivity. The buttons open the login,
 * barcode or registration screens, depending on the saved login state.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase implements View.OnClickListener, Runnable
{
	private Button mRegistBtn, mLoginBtn;
	private Thread mThread;
	private JSONObject mJsonRet = null;
	private ProgressDialog mWaitDialog;
	private boolean mCancelFlg = false;
	/**
	 * Selects the request: 0 is the announcement, 1 is the clinic list. Both run and handler read
	 * it, so it must stay unchanged until handler has run.
	 */
	private int mPostType = 0;
	private int mClinicId;
	/**
	 * Becomes true only after a "MSG" announcement is shown; until then every onResume fetches
	 * again.
	 */
	private boolean mIsDisplayed = false;
	/**
	 * Used by run for the package lookup; set in onCreate, before onResume can start a thread.
	 */
	private Context context;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Overwritten with 1 on every launch; LoginActivity and run read this value.
        PreferencesAccess.writeInt(this.getApplicationContext(), "clinicid", 1);
        PreferencesAccess.writeStr(this.getApplicationContext(), "clinicname", getResources().getString(R.string.app_title));

        // Must precede setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		setTitle("");

		//登録ボタン押下処理
        mRegistBtn = (Button) findViewById(R.id.titleBtnRegist);
        mRegistBtn.setOnClickListener(this);

		//ログインボタン押下処理
        mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
        mLoginBtn.setOnClickListener(this);

		//バージョン設定
        TextView versionView = (TextView) findViewById(R.id.version);
        versionView.setText("version:" + Util.getVersionName(this));

        initChannel();
        context = this;
        // The token arrives asynchronously, so a login started before it completes reads whatever
        // "regid" was stored earlier.
        registerInBackground();
	}

    @Override
    public void onResume() {
        super.onResume();
        if(mIsDisplayed == true){
            return;
        }else{
            Resources r = getResources();
            mWaitDialog = new ProgressDialog(MainActivity.this);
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
            mWaitDialog.show();

            // 前回の通信中に戻るキーで立てたフラグで、今回の通信を飛ばさない
            mCancelFlg = false;
            //スレッド実行
            mThread = new Thread(this);
            // Set before start, so the new thread sees type 0.
            mPostType = 0;
            mThread.start();
        }

    }

    /**
     * Same spinner and thread start as onResume, but with type 1, so handler navigates by clinic
     * count instead of showing an announcement.
     */
    public void checkClinic(){
        Resources r = getResources();
        mWaitDialog = new ProgressDialog(MainActivity.this);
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
        mWaitDialog.show();
        // 前回の通信中に戻るキーで立てたフラグで、今回の通信を飛ばさない
        mCancelFlg = false;
        //スレッド実行
        mThread = new Thread(this);
        mPostType = 1;
        mThread.start();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onClick(View view) {
		Intent intent = null;
		if(view == mLoginBtn){
			//ログインしているか.
			int loginStatus = PreferencesAccess.readInt(this, "status");
			int branchid = PreferencesAccess.readInt(this, "branchid");
			int userid = PreferencesAccess.readInt(this, "userid");

			// Both conditions are needed; for example, status 1 with userid 0 still goes to
			// LoginActivity.
			if(loginStatus == 1 && userid > 0){
				// Replaces the clinicname stored in onCreate with the app_name string before the
				// barcode screen opens.
				PreferencesAccess.writeStr(this, "clinicname", getResources().getString(R.string.app_name));
			    intent = new Intent(this, BarcodeActivity.class);
			}else{
			    intent = new Intent(this, LoginActivity.class);
			}
	        startActivity(intent);
		}else if(view == mRegistBtn){
		    intent = new Intent(this, RegistActivity.class);
		    startActivity(intent);
		}
	}

    private void registerInBackground() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the previously stored "regid" is left as it is.
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                PreferencesAccess.writeStr(MainActivity.this, "regid", token);
            }
        });
    }
    /**
	 * スレッド処理<br>
	 */
	public void run(){
		// Re-read from preferences on each run on the worker thread.
		mClinicId = PreferencesAccess.readInt(this.getApplicationContext(), "clinicid");
		try{
			if (!mCancelFlg) {
				// An interrupt during this pause skips the request and goes straight to notifying
				// handler.
				Thread.sleep(10);
				DBA dba = new DBA();
				if(mPostType == 0){
                    try{
                        // The installed versionName is sent with the announcement request; any
                        // exception here leaves mJsonRet as it was.
                        PackageManager pm = context.getPackageManager();
                        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                        String versionName = packageInfo.versionName;
                        mJsonRet = dba.getAnnounce(mClinicId, versionName);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
				}else if(mPostType == 1){
					mJsonRet = dba.getAllClinic(mClinicId);
				}
			}else{
				mCancelFlg = false;
			}
		}catch(InterruptedException e){}
		// Posted on every path, so the spinner is always dismissed.
		handler.sendEmptyMessage(0);
	}

	/**
	 *
	 * スレッド後処理<br>
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(mWaitDialog != null){
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);

		    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
		    });

		    adb.setCancelable(true);

		    Resources r = getResources();

			    try {
					// Null means no reply; the connection error is shown and nothing else runs.
					if(mJsonRet == null){
					    adb.setTitle(r.getString(R.string.error));
					    adb.setMessage(r.getString(R.string.err_connect));
					    adb.create().show();
					    return;
				    }else{
				    	// "NG" is shown as a connection error for both request types; other values
				    	// are handled by type below.
				    	if("NG".equals(mJsonRet.getString("ret"))){
						    adb.setTitle(r.getString(R.string.error));
						    adb.setMessage(r.getString(R.string.err_connect));
						    adb.create().show();
				    	}else{
                            System.out.println("postType:" + mPostType);
				    		if(mPostType == 0){
				                // For type 0 only "MSG" shows a dialog; "OK" or any other value
				                // shows nothing, and the next resume fetches again.
				                if("MSG".equals(mJsonRet.getString("ret"))){
                                    // Set before the data fields are read, so a reply with a
                                    // missing title still stops later fetches.
                                    mIsDisplayed = true;
                                    JSONObject result = mJsonRet.getJSONObject("data");
                                    String title = result.getString("title");
                                    String message = result.getString("msg");

                                    adb.setTitle(title);
                                    adb.setMessage(message);
                                    adb.create().show();
				                }
				    		}else if(mPostType == 1){
				    			Intent intent;
				    			JSONArray clinicList = mJsonRet.getJSONArray("clinicList");
				    			// Exactly one clinic opens the barcode screen; 0 or, for example,
				    			// 3 clinics open the selection screen.
				    			if(1 == clinicList.length()){
				    				intent = new Intent(MainActivity.this, BarcodeActivity.class);
				    			}else{
				    				intent = new Intent(MainActivity.this, SelectClinicActivity.class);
				    			}
				    			startActivity(intent);
				    			// Finishing removes the start screen from the back stack after
				    			// navigating.
				    			finish();
				    		}
				    	}
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}


		}
	};

    public void initChannel(){
        // NotificationChannel exists only from API 26, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager  mNotificationManager = (NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications posted to channel id "default" use these settings; on later launches the
        // existing channel with this id is kept.
        String id = "default";
        String name = "プッシュ通知";
        NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.WHITE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //待機ダイアログを閉じる
        if(mWaitDialog != null){
            // Dismisses a spinner still showing so the window does not outlive the activity.
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }
}
