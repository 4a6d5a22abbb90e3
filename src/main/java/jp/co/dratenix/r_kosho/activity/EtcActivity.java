/*
 * Shows the "other menu" list: onCreate reads clinic, branch and user ids and the saved badge
 * count, opens a wait dialog and starts a thread that fetches the menu through DBA. The thread
 * posts an empty message, and the main-thread handler turns the "data" array into MenuData rows
 * for a MenuAdapter. Tapping a row dispatches on its type to a browser link, profile edit, clinic
 * change, a browser link with signed user and clinic parameters, payment history or a logout
 * confirmation. mJsonRet is written by the worker thread and read only by the handler.
 */
package jp.co.dratenix.r_kosho.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.common.ListActivityBase;
import jp.co.dratenix.r_kosho.common.PreferencesAccess;
import jp.co.dratenix.r_kosho.common.Util;
import jp.co.dratenix.r_kosho.data.MenuData;
import jp.co.dratenix.r_kosho.list.MenuAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EtcActivity extends ListActivityBase implements View.OnClickListener, Runnable {
    // JSONデータ
    private JSONObject mJsonRet;
    
    // ListView
    List<MenuData> mMenuList;
    /**
     * Built by the handler once the menu arrives; it stays null if the fetch or parsing fails.
     */
    MenuAdapter adapter;
    private Thread mThread;

    /**
     * Read in onCreate before the thread starts, so run and makeParam use these values.
     */
    int mClinicId;
    int mBranchId;
    int mUserId;
    
    // ダイアログ表示
    private ProgressDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーにボタン配置用設定
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_etclist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

        ((TextView) findViewById(R.id.title)).setText("その他メニュー");

        // 下部タブ初期化
        ((ImageButton) findViewById(R.id.bottom_btn1)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn2)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn3)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn4)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.bottom_btn5)).setOnClickListener(this);

        // Count saved by BarcodeActivity after its last fetch.
        int badge = PreferencesAccess.readInt(this,"badge");
        setBadge(badge);

        // 医療機関・店舗
        mClinicId = PreferencesAccess.readInt(this, "clinicid");
        mBranchId = PreferencesAccess.readInt(this, "branchid");
        mUserId = PreferencesAccess.readInt(this, "userid");

        // 初期データ取得
        // 処理中ダイアログ表示
        // 処理中ダイアログ処理
        initData();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    // リストの内容を設定　今は意味なし
    public void init() {
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        aa.add("ホームページ");
        aa.add("院長ブログ");
        aa.add("スタッフブログ");
        aa.add("フェイスブック");
        aa.add("メール・パスワード変更");
        aa.add("クリニック変更");
        aa.add("ログアウト");
    }
    /* 初期設定 */
    private void initData(){
        Resources r = getResources();

        // ローディングダイアログ処理
        mWaitDialog = new ProgressDialog(EtcActivity.this);
        mWaitDialog.setMessage(r.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Returning false leaves keys unconsumed; back may close the dialog but the fetch keeps
        // running.
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // 処理中ダイアログ表示
        mWaitDialog.show();
        // 通信処理スレッド起動
        mThread = new Thread(EtcActivity.this);
        mThread.start();
    }

    // スレッド起動
    @Override
    public void run() {
        // There is no cancel check here; the fetch always runs after a 10 ms pause.
        try {
            // 10ms待つ
            Thread.sleep(10);
            // 通信クラスのインスタンス
            DBA dba = new DBA();    
            mJsonRet = dba.getEtcMenu(mClinicId, mBranchId);

        } catch (InterruptedException e) {
            // 何もしない
        }
        // Posted on both paths so the handler always gets a message.
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Bound to the main thread, so the handler may set the list adapter.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 画面が閉じられた後（回転での作り直しを含む）に届いた結果は使わない
            if(isFinishing() || isDestroyed()){
                return;
            }
            // Each screen has its own dialog and sends one message, so the dialog still exists here.
            mWaitDialog.dismiss();
            mWaitDialog = null;
            
            AlertDialog.Builder builer = new AlertDialog.Builder(EtcActivity.this);
            builer.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return ;
                }
            });
            builer.setCancelable(true);

            Resources r = getResources();
            try {
                // A null response means DBA returned nothing, shown as a connection error.
                if(mJsonRet == null){
                    builer.setTitle(r.getString(R.string.error));
                    builer.setMessage(r.getString(R.string.err_connect));
                    builer.create().show();
                    return;
                } 
                // A reply whose "ret" is not "OK" gets a generic info error, not the server's own
                // message.
                if(!("OK".equals(mJsonRet.getString("ret")))){
                    builer.setTitle(r.getString(R.string.err_getinfo_title));
                    builer.setMessage(r.getString(R.string.err_getinfo));
                    builer.create().show();
                    return;
                }

                // メニュー配列の取得
                mMenuList = new ArrayList<MenuData>();
                
                // "data"のJSON配列を取得する
                JSONArray dataArray = mJsonRet.getJSONArray("data");
                // メニュー分繰り返す
                for (int i = 0; i < dataArray.length(); i++) {
                    // メニューデータを取得し、メニューリストに保存
                    JSONObject d = dataArray.getJSONObject(i);
                    MenuData md = new MenuData();
                    // Every element needs all five keys; one missing key throws, the catch prints
                    // it, and no adapter is set.
                    md.setClinic_id(d.getInt("clinic_id"));
                    md.setIdx(d.getInt("idx"));
                    md.setParam(d.getString("param"));
                    md.setTitle(d.getString("title"));
                    md.setType(d.getInt("type"));
                            
                    mMenuList.add(md);
                }

                adapter = new MenuAdapter(EtcActivity.this,R.layout.shoplist_item,mMenuList);
                // セットアダプタ
                setListAdapter(adapter);

                // アダプタリロード
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    };

    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Intent intent;
        AlertDialog.Builder builer = new AlertDialog.Builder(EtcActivity.this);
        Resources r = getResources();
        MenuData md = (MenuData)listView.getItemAtPosition(position);
        // Types 1 and 20 open param as a URL; a type not listed here does nothing.
        switch(md.getType())
        {
        // ブラウザ
        case 1:
        case 20:
            Uri uri = Uri.parse(md.getParam());      
            intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
            break;
        // ユーザー情報変更
        case 2:
            intent = new Intent(this, MyEditActivity.class);
            startActivity(intent);
            break;
        // クリニック変更
        case 3:
            intent = new Intent(this, SelectClinicActivity.class);
            startActivity(intent);
            break;
        // 署名付きパラメーターでブラウザ表示
        case 5:
            // For param P, user 12 and clinic 3, the URI is P?user_id=12&clinic_id=3&signature=S,
            // with S from Util.makeSignature.
            String param =   md.getParam() + "?" + makeParam(mUserId,mClinicId,mBranchId);
            Uri uri2 = Uri.parse(param);      
            intent = new Intent(Intent.ACTION_VIEW,uri2);
            startActivity(intent);
            break;
        case 21:
            intent = new Intent(getApplicationContext(), PaymentAccountHistActivity.class);
            startActivity(intent);
            break;
        // ログアウト
        case 99:
            builer.setTitle(r.getString(R.string.kakunin));
            builer.setMessage(r.getString(R.string.msg_logout));
            // はいボタン
            builer.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Status 0 is written before MainActivity starts, and finish removes this
                    // screen from the back stack.
                    PreferencesAccess.writeInt(EtcActivity.this, "status", 0);
                    Intent intent = new Intent(EtcActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // いいえボタン
            builer.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return ;
                }
            });
            builer.setCancelable(true);
            builer.create().show();
        }
    }
  
    /* パラメーター生成*/
    private String makeParam(int userId,int clinicId,int branchId){
        // ソート済連想配列の生成
        TreeMap<String,String> map = new TreeMap<String,String>();
        // A TreeMap keeps keys sorted, so makeSignature receives clinic_id before user_id whatever
        // the insertion order.
        map.put("user_id",String.valueOf(userId));
        map.put("clinic_id",String.valueOf(clinicId));
        
        // シグネチャの生成
        String sig = Util.makeSignature(map);
        
        // パラメーター文字列の生成
        String uri = "user_id=" + userId + "&" + 
                    "clinic_id=" + clinicId + "&"+ 
                    "signature=" + sig;
                

        // Values are plain ints, so the query needs no URL encoding.
        return uri;
    }

    @Override
    public void onClick(View view) {
        
        // Only the bottom tabs are handled; list rows go through onListItemClick.
        clickBottomTab(view, this.getClass());
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if the activity ends before the handler has dismissed it.
        super.onDestroy();
        // 処理中ダイアログを閉じる
        if(mWaitDialog != null){
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }
}
