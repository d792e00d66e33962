/*
 * Lists the current SelectOne detail's choices. The adapter hands count, item and row views to the
 * detail, and a tap passes the position, this activity and the row to the detail's select method.
 * Another caller can then scroll the list through setSelection.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.SelectOne;

/**
 * Pick one of a SelectOne's (Menu's, SelectUser's) choices
 */
public class Select extends DetailActivity {
	private static final String TAG = Select.class.toString();
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.detail_select);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			final SelectOne detail = (SelectOne) core.getDetail();
			core.addDescription(this, (ViewGroup) findViewById(R.id.header));
			list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return detail.getCount(Select.this);
				}

				@Override
				public Object getItem(int i) {
					return detail.getItem(Select.this, i);
				}

				@Override
				public long getItemId(int i) {
					// The item id is simply the position.
					return i;
				}

				@Override
				public View getView(int i, View view, ViewGroup viewGroup) {
					// The recycled view is not reused: every row is built fresh by the detail.
					return detail.getView(Select.this, i);
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Log.i(TAG, "selection:" + position);
					detail.select(position, Select.this, view);
				}
			});
		}
	}

	/**
	 * This depends on list, which onCreate sets only when the application was not killed.
	 */
	public void setSelection(int position) {
		list.setSelection(position);
	}
}
