/*
 * Shows MenuData items one per row with only their title. The constructor copies the given items,
 * in order, into the adapter's own list. getView inflates the item layout, keeps its title
 * TextView in a ViewHolder tag and sets the title. isEnabled makes every row clickable.
 */
package jp.co.dratenix.r_kosho.list;

import android.content.Context;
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
import jp.co.dratenix.r_kosho.data.MenuData;

public class MenuAdapter extends ArrayAdapter<MenuData> implements SectionIndexer {
	private String[] sections; // インデックスに表示する文字列の配列
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>(); // セクションと対応する行番号のマップ
	private LayoutInflater layoutInflater_;

	public MenuAdapter(Context context, int textViewResourceId,
	                  List<MenuData> objects) {
		// The adapter starts from a fresh list of its own rather than objects, so later changes to
		// the caller's list do not change the rows; rows change only through the adapter's own add
		// or remove.
		super(context, textViewResourceId, new ArrayList<MenuData>());
		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i                    = 0;
		int size                 = objects.size();
		while (i < size) {
			MenuData menu = objects.get(i);
			this.add(menu);
			i++;
		}
		// 頭文字のリストを作成し、ソートする （お好みで）
		ArrayList<String> sectionList = new ArrayList<String>(this.indexer.keySet());
		Collections.sort(sectionList);
		this.sections = new String[sectionList.size()];
		sectionList.toArray(this.sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuData menu = getItem(position);

		ViewHolder holder = null;
		if (convertView == null || convertView.getId() != R.layout.activity_etclist) {
			convertView = layoutInflater_.inflate(R.layout.list_item, null);

			holder = new ViewHolder();
			holder.textView_name = (TextView) convertView
					.findViewById(R.id.name);
			convertView.setTag(holder);
		}
		else {
			// A view that passes the check above is assumed to carry the ViewHolder set when it
			// was inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView_name.setText(menu.getTitle());
		return convertView;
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
		TextView  textView_name;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
