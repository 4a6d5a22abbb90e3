/*
 * Lists reservations and lets the user cancel those flagged as cancellable. The constructor copies
 * the items into the adapter's own list, but also keeps the caller's list in mReserveList, along
 * with the user, clinic and branch ids used for requests. Tapping a row's cancel button asks for
 * confirmation, then shows a spinner and calls DBA.reserveCancel on a new thread. handler receives
 * the JSON result and the reservation id, closes the spinner and shows an error or success dialog;
 * on success it removes that reservation from both lists.
 */
package jp.co.dratenix.r_kosho.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.common.DBA;
import jp.co.dratenix.r_kosho.data.ReserveData;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveAdapter extends ArrayAdapter<ReserveData> implements SectionIndexer  {
	private String[] sections;
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private LayoutInflater layoutInflater_;
	private static ProgressDialog mWaitDialog;
	private Context mContext;
	private String mCancelReserveId;
	private int mClinicId;
	private int mbranchId;
	private int mUserId;
	private JSONObject mJsonObj;
	private List<ReserveData> mReserveList;

	public ReserveAdapter(Context context, int textViewResourceId,
	                  List<ReserveData> objects, int userId, int clinicId, int branchId) {
		super(context, textViewResourceId, new ArrayList<ReserveData>());

		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mContext = context;
		mClinicId = clinicId;
		mbranchId = branchId;
		mUserId = userId;
		// The caller's list itself is kept, not copied, so a successful cancel removes the entry
		// from it as well.
		mReserveList = objects;

		int i   = 0;
		int size = objects.size();
		while (i < size) {
			ReserveData item = objects.get(i);
			this.add(item);
			i++;
		}

		ArrayList<String> sectionList = new ArrayList<String>(this.indexer.keySet());
		Collections.sort(sectionList);
		this.sections = new String[sectionList.size()];
		sectionList.toArray(this.sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReserveData reserve = getItem(position);

		ViewHolder holder = null;
		if (convertView == null || convertView.getId() != R.layout.activity_reserve_list) {
			convertView = layoutInflater_.inflate(R.layout.reservelist_item, null);

			holder = new ViewHolder();
			holder.textView_reserve = (TextView) convertView
					.findViewById(R.id.reseve_text);
			holder.textView_date  = (TextView) convertView
					.findViewById(R.id.reserveDateText);
			holder.cancelBtn = (Button) convertView.findViewById(R.id.cancelBtn);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView_reserve.setText(reserve.getTreatment());
		holder.textView_date.setText(reserve.getReserveDate());
		// The id is stored as text on the button and read back from it on click, which ties each
		// click to the row the button currently shows.
		holder.cancelBtn.setTag(String.valueOf(reserve.getReserveId()));

		boolean isCancel = reserve.isCancelFlg();
		// Rows with cancelFlg false hide the button but keep its space, because INVISIBLE is used
		// rather than GONE.
		if(isCancel == false){
			holder.cancelBtn.setVisibility(View.INVISIBLE);
		} else {
			holder.cancelBtn.setVisibility(View.VISIBLE);

			holder.cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stored in a field shared by all rows; a confirmed cancel keeps its own copy, so a
					// second cancel started before the first finishes does not change it.
					mCancelReserveId = (String) v.getTag();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					alertDialogBuilder.setTitle("確認");
					alertDialogBuilder.setMessage("予約をキャンセルします。よろしいですか？");
					alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String reserveId = mCancelReserveId;
							// The progress dialog is kept in the static mWaitDialog so handler can
							// dismiss it when the result arrives.
							mWaitDialog = new ProgressDialog(mContext);
							mWaitDialog.setMessage(mContext.getResources().getString(
									R.string.msg_wait));
							mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mWaitDialog.show();

							new Thread(new Runnable() {

								@Override
								public void run() {
									DBA dba = new DBA();

									// Network call on a background thread. The result and the
									// reservation id go to the handler with the message.
									JSONObject result = dba.reserveCancel(mClinicId, mbranchId, mUserId, reserveId,
											reserve.getReserveDate(), reserve.getReserveTime(), reserve.getRoomCode());
									// parseInt cannot fail here because the tag was made by
									// String.valueOf of an int.
									handler.sendMessage(handler.obtainMessage(0, Integer.parseInt(reserveId), 0, result));
								}
							}).start();
						}
					});
					alertDialogBuilder.setNegativeButton("いいえ", null);
					alertDialogBuilder.show();
				}
			});
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * SectionIndexer のためのインターフェース
	 */
	@Override
	public int getPositionForSection(int section) {
		return this.indexer.get(this.sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return this.sections;
	}


	static class ViewHolder {
		TextView textView_reserve;
		TextView textView_date;
		Button cancelBtn;
	}

	/**
	 * Created while the adapter is built, so it is bound to the Looper of the constructing thread,
	 * and handleMessage runs on that thread rather than on the worker.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			mJsonObj = (JSONObject) msg.obj;
			// The spinner is dismissed before any outcome dialog, whatever the result.
			if(mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// The OK button does nothing beyond closing the dialog.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setCancelable(true);
			Resources r = mContext.getResources();

			try {
				// 通信接続が正しくない
				if(mJsonObj == null) {
					builder.setTitle(r.getString(R.string.error));
					builder.setMessage(r.getString(R.string.err_connect));
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					// Returns without touching either list, so the reservation stays shown.
					return;
				}

				// キャンセルエラー
				if (!"OK".equals(mJsonObj.getString("ret"))) {
					// Any ret other than OK leaves the lists unchanged; a result with no ret key
					// makes getString throw JSONException, which is only printed, so no dialog
					// appears.
					builder.setTitle(r.getString(R.string.err_login_title));
					builder.setMessage(r.getString(R.string.err_cancel));
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					builder.setMessage(r.getString(R.string.cancel_success));
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					// Searches the caller's list for the id carried in arg1, then removes that
					// same object from both the caller's list and the adapter; if nothing matches,
					// nothing is removed, but the list is still refreshed.
					for(int i=0; i<mReserveList.size(); i++){
						ReserveData reserveData = mReserveList.get(i);
						// Only the first matching id is removed.
						if(msg.arg1 == reserveData.getReserveId()){
							mReserveList.remove(i);
							remove(reserveData);
							break;
						}
					}
					// Redraws the rows from the adapter's list after the removal.
					ReserveAdapter.this.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
}
