/*
 * Shows the registration screen, whose three buttons open the terms page in a browser, start a
 * signup email, or open the no-email page.
 */
package jp.co.dratenix.r_kosho.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.ActivityBase;

public class RegistActivity extends ActivityBase implements OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_regist);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		//titlebarの設定
		TextView titletv = (TextView) findViewById(R.id.title);
		titletv.setText(R.string.regist);

		//ボタン
		Button btn = (Button)findViewById(R.id.termsBtn);
	    btn.setOnClickListener(this);

	    btn = (Button)findViewById(R.id.registBtn);
	    btn.setOnClickListener(this);

	    btn = (Button)findViewById(R.id.nomailBtn);
	    btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each branch checks the clicked view id on its own, and the ids differ, so at most one
		// branch runs per click.
		if(R.id.termsBtn == v.getId()){
			//開く
			Uri uri = Uri.parse("https://booking.example/reserve/utility/terms_of_service");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if(R.id.registBtn == v.getId()){
			// ACTION_SENDTO with a mailto URI limits the handlers to email apps. The recipient
			// comes from the URI, and the subject and body come from string resources.
			Intent intent = new Intent();
	        //アクションを設定
			intent.setAction(Intent.ACTION_SENDTO);

			Resources res = getResources();
		    //データ（宛先）を設定
			intent.setData(Uri.parse("mailto:signup@clinic-app.example"));
		    //件名を設定
		    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.mail_title));
		    //本文を設定
		    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.mail_comment) );

		    //メールアプリを開く
		    startActivity(intent);

			// Finishes right after handing off to the mail app, so coming back lands on the
			// previous screen rather than here.
			finish();
		}
		if(R.id.nomailBtn == v.getId()){
			//開く
			Uri uri = Uri.parse("https://clinic-app.example/r_master_al/reserve/no_mail");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
