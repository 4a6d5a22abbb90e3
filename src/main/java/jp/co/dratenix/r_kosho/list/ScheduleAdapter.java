/*
 * Binds ScheduleData rows to list rows built from schedulelist_item. getView inflates a row only
 * when no recycled view is given and caches its three TextViews in a ViewHolder tag. On every call
 * it writes the item's date, shop name and treatment into those views.
 */
package jp.co.dratenix.r_kosho.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.data.ScheduleData;

/**
 * 来院履歴・決済履歴のリスト。1行に日付、店舗名、施術を表示する
 */
public class ScheduleAdapter extends ArrayAdapter<ScheduleData> {
	private LayoutInflater layoutInflater_;

	public ScheduleAdapter(Context context, int textViewResourceId,
	                  List<ScheduleData> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScheduleData schedule = getItem(position);

		ViewHolder holder = null;
		// A recycled view carries the tag set below, so findViewById runs once per created row
		// rather than once per bind.
		if (convertView == null) {
			convertView = layoutInflater_.inflate(R.layout.schedulelist_item, null);

			holder = new ViewHolder();
			holder.textView_date = (TextView) convertView
					.findViewById(R.id.schedulelist_date);
			holder.textView_shop = (TextView) convertView
					.findViewById(R.id.schedulelist_shop);
			// The treatment text goes into the view with the id schedulelist_name.
			holder.textView_treatment = (TextView) convertView
					.findViewById(R.id.schedulelist_name);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All three fields are set on every call, so a recycled row never keeps text from its
		// previous item.
		holder.textView_date.setText(schedule.getDate());
		holder.textView_shop.setText(schedule.getShopName());
		holder.textView_treatment.setText(schedule.getTreatment());

		return convertView;
	}

	static class ViewHolder {
		TextView textView_date;
		TextView textView_shop;
		TextView textView_treatment;
	}
}
