/*
 * Shows NewsData items one per row with their title and news date. The constructor copies the
 * given items into the adapter's own list in the same order. getView inflates the news item
 * layout, caches its two TextViews in a ViewHolder tag, and fills them from the item at that
 * position. Every row is enabled, so each can be clicked.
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
import jp.co.dratenix.r_kosho.data.NewsData;

public class NewsAdapter extends ArrayAdapter<NewsData> implements SectionIndexer {
	private String[] sections; // インデックスに表示する文字列の配列
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>(); // セクションと対応する行番号のマップ
	private LayoutInflater layoutInflater_;

	public NewsAdapter(Context context, int textViewResourceId,
	                  List<NewsData> objects) {
		// Starts from an empty list of its own and adds each item, so the caller's list can change
		// afterward without affecting the rows.
		super(context, textViewResourceId, new ArrayList<NewsData>());
		layoutInflater_ = (LayoutInflater)context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int i                    = 0;
		int size                 = objects.size();
		while (i < size) {
			NewsData item    = objects.get(i);
			this.add(item);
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
		NewsData news = getItem(position);

		ViewHolder holder = null;
		if (convertView == null || convertView.getId() != R.layout.activity_newslist) {
			convertView = layoutInflater_.inflate(R.layout.newslist_item, null);

			holder = new ViewHolder();
			holder.textView_newstitle = (TextView) convertView
					.findViewById(R.id.newslist_name);
			holder.textView_newsdate  = (TextView) convertView
					.findViewById(R.id.newslist_date);
			convertView.setTag(holder);
		}
		else {
			// Reuses the holder attached when this view was inflated; its fields are then
			// overwritten with the item at this position.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView_newstitle.setText(news.getTitle());
		holder.textView_newsdate.setText(news.getNewsDate());

		return convertView;
	}

	/**
	 * ArrayAdapterのインターフェース。全行をクリック可能にする
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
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
		TextView textView_newstitle;
		TextView textView_newsdate;
	}
}
