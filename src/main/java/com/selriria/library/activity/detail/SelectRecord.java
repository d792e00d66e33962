/*
 * Lets the user pick a record of the report type the current ManyToOne detail refers to. onCreate
 * fetches the full set into records and sets up the list. showRecords runs filter over that set,
 * puts the result in reports and refreshes the adapter, which reads only reports. When the detail
 * has the autoComplete constraint, a search box refilters on every edit. filter is the hook that
 * subclasses narrow further.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Downloader;

import java.util.List;

/**
 * Pick a record of the report type a ManyToOne (ManyToMany, CopyFrom) refers to
 */
public class SelectRecord extends DetailActivity {
	private static final String TAG = SelectRecord.class.toString();
	/**
	 * This field is protected so that subclass overrides of filter can reach the detail.
	 */
	protected ManyToOne detail;
	/**
	 * Holds every record that was fetched; it is never narrowed.
	 */
	private Reports records;
	/**
	 * Holds the filtered subset that the adapter and the click handler index into.
	 */
	private List<Report> reports;
	private BaseAdapter adapter = new SelectRecordAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.detail_select);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (!app.wasKilled(this)) {
			detail = (ManyToOne) core.getDetail();
			// A null result becomes an empty Reports, so filtering and the adapter always see a
			// list.
			records = Downloader.getRecords(this, detail.getDetailType().getRefersTo());
			if (records == null) {
				records = new Reports();
			}
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setEmptyView(findViewById(android.R.id.empty));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// position indexes the current filtered list, so a tap after typing still
					// selects the record that row shows.
					Report report = reports.get(position);
					Log.i(TAG, "selected:" + report.getId());
					detail.select(report, SelectRecord.this);
				}
			});
			// The search box appears only when the constraint value is exactly "true".
			if (detail.getDetailType().constraintEquals("autoComplete", "true")) {
				EditText search = (EditText) findViewById(R.id.searchText);
				search.setVisibility(View.VISIBLE);
				search.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					public void afterTextChanged(Editable s) {
						showRecords(s.toString());
					}
				});
			}
			// This must run before setAdapter, so that reports is not null when the list first
			// asks the adapter for its count.
			showRecords("");
			list.setAdapter(adapter);
		}
	}

	private void showRecords(String autoCompleteText) {
		// For example, with 40 records and a filter that keeps 3, the list shows 3 rows and the
		// log reads "3 of 40 records".
		reports = filter(records, autoCompleteText).getReports();
		Log.d(TAG, String.format("%d of %d records", reports.size(), records.getReports().size()));
		adapter.notifyDataSetChanged();
	}

	protected Reports filter(Reports records, String autoCompleteText) {
		return detail.filter(records, this, autoCompleteText);
	}

	private class SelectRecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return reports.size();
		}

		@Override
		public Object getItem(int i) {
			return reports.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A new row is inflated on every call; the recycled view is ignored.
			View ret = View.inflate(SelectRecord.this, R.layout.detail_list_row, null);
			((TextView) ret.findViewById(R.id.text1)).setText(reports.get(i).getCounter());
			detail.tweakView(ret, reports.get(i));
			// Even rows are transparent and odd rows get a faint dark tint. Row 3 is odd, so it is
			// shaded.
			if (i % 2 == 0) {
				ret.setBackgroundColor(0x00000000);
			} else {
				ret.setBackgroundColor(0x10000000);
			}
			return ret;
		}
	}
}
