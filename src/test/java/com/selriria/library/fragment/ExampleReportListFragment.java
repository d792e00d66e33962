package com.selriria.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.adapter.EndlessUpdate;
import com.selriria.library.adapter.ReportAdapter;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.Report;

/**
 * How a host app uses ReportListCoreFragment: the reports of the type given in REPORT_TYPE_ID, with the
 * "d of t results" header, more rows when scrolled to the end, and a tap opening the report.
 */
public class ExampleReportListFragment extends ReportListCoreFragment implements EndlessUpdate {
	private View view;

	public static ExampleReportListFragment newInstance(String reportTypeId) {
		ExampleReportListFragment f = new ExampleReportListFragment();
		Bundle args = new Bundle();
		args.putString(REPORT_TYPE_ID, reportTypeId);
		f.setArguments(args);
		return f;
	}

	/**
	 * The view returned by super.onCreateView is discarded; report_list is inflated instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.report_list, container, false);
		onCreateCommon(savedInstanceState, view);

		// the list gets its adapter once the reports are in (update), as ReportList does
		adapter = new ReportEndlessAdapter(getActivity(), this, new ReportAdapter((SherlockFragmentActivity) getActivity(), reportTypeId));
		// The adapter is built here, but the list receives it only in update(), after the reports
		// have arrived.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped position goes straight to adapter.getItem.
				Report report = (Report) adapter.getItem(position);
				ViewReport.view(getActivity(), report.getId(), report.getReportType());
			}
		});
		return view;
	}

	@Override
	protected boolean isHomeScreen(AppOrderApplication app) {
		// This list is never the app's home screen.
		return false;
	}

	@Override
	protected void update() {
		((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
		// Runs each time a new set of reports arrives. Appending restarts for that set before the
		// list is told its data changed.
		adapter.restartAppending();
		adapter.notifyDataSetChanged();
		resultsMsg(view);
	}

	/**
	 * EndlessUpdate callback after more rows are appended. The adapter already holds those rows,
	 * so only the results header is redrawn.
	 */
	public void appendUpdate() {
		resultsMsg(view);
	}
}
