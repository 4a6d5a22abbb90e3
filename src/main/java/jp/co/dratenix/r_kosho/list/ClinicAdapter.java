/*
 * Builds a sectioned clinic list for fast scrolling. The constructor walks the given clinics and
 * inserts a separator entry each time the kana initial changes, recording that separator's row in
 * indexer; the sorted keys become sections. getView draws separators with their own layout, and
 * draws clinic rows with name, icon, badge count and an add or delete marker chosen by mode.
 * isEnabled tells the two kinds apart by sepFlg, so separators can't be clicked.
 */
package jp.co.dratenix.r_kosho.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dratenix.r_kosho.R;
import jp.co.dratenix.r_kosho.data.ClinicData;

public class ClinicAdapter extends ArrayAdapter<ClinicData> implements SectionIndexer {
	public final static int MODE_ADD = 1;
	public final static int MODE_DEL = 2;
	private String[] sections; // インデックスに表示する文字列の配列
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>(); // セクションと対応する行番号のマップ
	private LayoutInflater layoutInflater_;
	private int separetorResourceId;
	private int mode;

	/**
	 * Expects objects sorted by getNameIdxKana, since only a change from the previous item starts
	 * a new group; with unsorted input one initial gets several separators and indexer keeps only
	 * the last one's row. Example with initials A, A, B: separator A at row 0, clinics at rows 1
	 * and 2, separator B at row 3 (i is 2 plus sepNum 1), clinic at row 4.
	 */
	public ClinicAdapter(Context context, int textViewResourceId,
	                  List<ClinicData> objects) {
		super(context, textViewResourceId, new ArrayList<ClinicData>());
		this.separetorResourceId = R.layout.listview_sep;
		this.mode = 0;

		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i                    = 0;
		int size                 = objects.size();
		String before_initialStr = "";
		int sepNum               = 0;

		for (; i < size; i++) {
			ClinicData item    = objects.get(i);
			String initialStr  = item.getNameIdxKana();
			// Case is ignored, so initials differing only in letter case share one separator; a
			// null initial throws NullPointerException here.
			if (!initialStr.equalsIgnoreCase(before_initialStr)) {
				ClinicData sepItem = new ClinicData();
				sepItem.setSepFlg(true);
				sepItem.setName(initialStr);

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
		ClinicData clinic = getItem(position);

		ViewHolder holder = null;
		if (convertView == null || convertView.getId() != R.layout.activity_myclinic) {
			convertView = layoutInflater_.inflate(R.layout.listview_item, null);

			holder = new ViewHolder();
			holder.textView_name = (TextView) convertView
					.findViewById(R.id.listview_name);
			holder.imageView_icon = (ImageView) convertView
					.findViewById(R.id.clinic_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Separator rows are inflated fresh from the separator layout on each call and show the
		// initial that the constructor stored as the separator's name.
		if (!this.isEnabled(position)) {
			convertView = layoutInflater_.inflate(this.separetorResourceId, null);
			TextView txtInitial = (TextView) convertView.findViewById(R.id.listView_initial);
			txtInitial.setText(clinic.getName());
		}
		else {
			holder.textView_name.setText(clinic.getName());
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			Bitmap bitmap = null;
			if(clinic.getIconImgDataByte() != null) bitmap = BitmapFactory.decodeByteArray(clinic.getIconImgDataByte(),0, clinic.getIconImgDataByte().length,opt1);
			if(null != bitmap){
				holder.imageView_icon.setImageBitmap(bitmap);
			}
            // A badge above zero adds a BadgeView on badge_view showing the count; zero or less
            // adds none.
            int badge = clinic.getBadge();
            if(badge>0){
            	View target = convertView.findViewById(R.id.badge_view);
            	BadgeView bg = new BadgeView(convertView.getContext(), target);
            	bg.setText(String.valueOf(badge));
            	bg.setTextSize(10);
            	bg.show();
            }
            // Mode 0, set by the constructor, shows neither marker; setMode only stores the value,
            // so rows change on their next getView.
            if(this.mode == ClinicAdapter.MODE_ADD){
            	ImageView iv = (ImageView) convertView.findViewById(R.id.add_image);
            	iv.setVisibility(View.VISIBLE);
            }else if(this.mode == ClinicAdapter.MODE_DEL){
            	ImageView iv = (ImageView) convertView.findViewById(R.id.delete_img);
            	iv.setVisibility(View.VISIBLE);
            }
		}
		return convertView;
		}

	/**
	 * ArrayAdapterのインターフェース。セパレータをクリックできないようにする
	 */
	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSepFlg();
	}

	/**
	 * SectionIndexer のためのインターフェース
	 */
	@Override
	public int getPositionForSection(int section) {
		// section indexes the sorted sections array; an index out of range throws
		// ArrayIndexOutOfBoundsException.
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
		TextView  textView_name;
		ImageView imageView_icon;
	}

	public void setMode(int mode){
		this.mode = mode;
	}
}
