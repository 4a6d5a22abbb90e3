/*
 * Builds a point history list grouped by issue day. The constructor inserts a separator entry
 * before each run of items with the same pointDay and records its row in indexer, whose sorted
 * days become sections. getView draws separators with the day, and draws ordinary rows with the
 * grouped point amount and unit, colouring negative amounts. No row is enabled, so the list is for
 * display only.
 */
package jp.co.dratenix.r_kosho.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.data.PointData;

/**
 * セパレータを含むリストのアダプタ。
 * アダプタ生成時に渡される配列から、セパレータリストを生成する。セパレータは日付が変わった時のみ追加される。
 * セパレータオブジェクトは、PointDataクラスのsepFlgにtrueが設定されている。
 *
 */
public class PointAdapter extends ArrayAdapter<PointData> implements SectionIndexer {
	private String[] sections; // インデックスに表示する文字列の配列
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>(); // セクションと対応する行番号のマップ
	private LayoutInflater layoutInflater_;
	private int separetorResourceId;
	private Resources mResouces;

	public PointAdapter(Context context, int textViewResourceId,
	                  List<PointData> objects) {
		super(context, textViewResourceId, new ArrayList<PointData>());
		this.separetorResourceId = R.layout.pointlist_sep;
		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResouces = context.getResources();
		int i                    = 0;
		int size                 = objects.size();
		String before_initialStr = "";
		int sepNum               = 0;

		// Assumes one day's entries arrive next to each other. For example, days D1, D1, D2 give
		// separator D1 at row 0, items at rows 1 and 2, separator D2 at row 3 and an item at row
		// 4; indexer maps D2 to i 2 plus one earlier separator.
		for (; i < size; i++) {
			PointData item    = objects.get(i);
			String initialStr  = item.getPointDay();
			if (!initialStr.equalsIgnoreCase(before_initialStr)) {
				PointData sepItem = new PointData();
				sepItem.setSepFlg(true);
				sepItem.setPointDay(initialStr);

				this.indexer.put(initialStr, i+sepNum);
				this.add(sepItem);
				sepNum               += 1;
				before_initialStr     = initialStr;
			}
			this.add(item);
		}

		// 頭文字のリストを作成し、ソートする （お好みで）
		ArrayList<String> sectionList = new ArrayList<String>(this.indexer.keySet());
		Collections.sort(sectionList);
		this.sections = new String[sectionList.size()];
		sectionList.toArray(this.sections);
	}

	/**
	 * 途中行のセパレータにセクション名を表示
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PointData item = getItem(position);

		ViewHolder holder = null;
		if (convertView == null || convertView.getId() != R.layout.activity_myclinic) {
			convertView = layoutInflater_.inflate(R.layout.pointlist_item, null);

			holder = new ViewHolder();
			holder.textView_point = (TextView) convertView
					.findViewById(R.id.pointlist_name);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (item.isSepFlg()) {
			convertView = layoutInflater_.inflate(this.separetorResourceId, null);
			TextView txtInitial = (TextView) convertView.findViewById(R.id.listView_initial);
			txtInitial.setText(item.getPointDay());
		}
		else {
			int vPoint = item.getPoint();
			// Comma grouping with a minimum width of three characters, in the default locale:
			// 1234567 gives 1,234,567, 5 gives two spaces then 5, and -1200 gives -1,200.
			String point = String.format("%,3d", vPoint);  //ポイントを9,999,999の書式に変換
			// Only negative amounts get title_color; zero and positive amounts keep the layout's
			// color.
			if(vPoint < 0){
				holder.textView_point.setTextColor(mResouces.getColor(R.color.title_color));
			}
			holder.textView_point.setText(point + " " + mResouces.getString(R.string.point));
		}

		return convertView;
	}

	/**
	 * ArrayAdapterのインターフェース。全行をクリックできないようにする
	 */
	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position also disables the separator rows.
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
		TextView  textView_point;
	}
}
