/*
 * Lists the application's pending downloads, marking the first as in progress with its error
 * counts and the rest as waiting. The adapter reads the download list from the application on each
 * call. A polling thread, started in onCreate and stopped by onDestroy, checks every 100 ms
 * whether the count or the first download's error text has changed. On a change it posts a title
 * update and notifyDataSetChanged to the UI thread. getView for the first row then records the
 * error text in lastErrors, which the next poll compares against.
 */
package com.selriria.library.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Download;

public class DownloadList extends SherlockFragmentActivity {

	private static final String TAG = UploadList.class.toString();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * Loop flag for the polling thread; cleared in onDestroy, after which the loop ends within one
	 * sleep.
	 */
	private boolean runBackgroundTask;
	/**
	 * Download count seen at the last refresh.
	 */
	private int lastDownloadCnt;
	/**
	 * Error text last drawn for the first row; the poll clears it and getView sets it again when
	 * that row is redrawn.
	 */
	private String lastErrors = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.upload_list);
    	
    	ListView lv = (ListView)findViewById(android.R.id.list);
    	lv.setTextFilterEnabled(true);
    	
		fieldOfficerCore.setColors();
		updateTitle();
		
		AppOrderApplication app = (AppOrderApplication)getApplication();
		
		lv.setAdapter(adapter);
		lv.invalidate();

        app.setReturnHere(ReportList.class);
		fieldOfficerCore.setColors();
        backgroundTask();
	}
		
    protected void onDestroy() {
    	runBackgroundTask = false;
    	super.onDestroy();
    };
    
	private Download getItem(int i) {
		return (Download)adapter.getItem(i);
	}
	
	private void backgroundTask() {
		runBackgroundTask = true;
		lastDownloadCnt = adapter.getCount();
		
		Thread t = new Thread() {
			public void run() {
				while(runBackgroundTask) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						Log.e(TAG,"sleep interrupted");
					}
					
					// Checked again after the sleep so no refresh is posted once onDestroy has
					// cleared the flag.
					if(!runBackgroundTask)
						return;
					
					// Example: a drop from three downloads to two, or first-download error text
					// that differs from what was last drawn, triggers one refresh.
					if(lastDownloadCnt != adapter.getCount() ||
					   (adapter.getCount() > 0 && !lastErrors.equals(errorString(getItem(0))))) {
						lastDownloadCnt = adapter.getCount();
						lastErrors = "";
						runOnUiThread(new Runnable(){
							public void run() {
								updateTitle();
								adapter.notifyDataSetChanged();
								
							}});
					}
				}}};
				
				t.start();
	}
	
	private void updateTitle() {
		String title = String.format("Downloading - %d",adapter.getCount());
		
		getSupportActionBar().setTitle(title);
	}
	
	/**
	 * Builds one count - message line per error key, each ending in CRLF, so an error mapped to 2
	 * gives 2 - message; a null download or error map gives an empty string.
	 */
	private String errorString(Download d) {
		if(d != null && d.getErrors() != null) {
			StringBuilder sb = new StringBuilder();
			
			for(String error : d.getErrors().keySet())
				sb.append(String.format("%d - %s",d.getErrors().get(error),error)).append("\r\n");
			
			return sb.toString();
		}
		
			return "";
	}
	
	private BaseAdapter adapter = new BaseAdapter() {
    	
        public int getCount() {
        	AppOrderApplication app = (AppOrderApplication)getApplication();
        	return app.getDownloads().size();
        }

        public Object getItem(int position) {
        	AppOrderApplication app = (AppOrderApplication)getApplication();
        	// A position at or past the end gives null rather than an exception.
        	return position >= getCount() ? null : app.getDownloads().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

         public View getView(int position, View convertView, ViewGroup parent) {
             View ret = null;
             
             // A position equal to getCount still inflates a row, which stays blank because
             // getItem returns null there.
             if(position <= getCount()) {
             
	             // A new row view is inflated on every call; convertView is not reused.
	             ret = View.inflate(DownloadList.this, R.layout.report_row, null);
	             
	             Download d = (Download)getItem(position);
	             
	             if(d != null) {
		             TextView tv1 = (TextView)ret.findViewById(R.id.text1);
		             
		             
		             TextView reportTypeText = (TextView)ret.findViewById(R.id.text2);
		             reportTypeText.setText(d.getReportType().getId().toString());
		             
		             // Only the head of the list is labeled as downloading; its error text is
		             // drawn in red and remembered in lastErrors.
		             if(position==0) {
		            	 tv1.setText("Downloading");
		            	 
		            	 tv1 = (TextView)ret.findViewById(R.id.text3);
		            	 tv1.setTextColor(Color.RED);
		            	 lastErrors = errorString(d);
		            	 tv1.setText(lastErrors);
		             } else {
		            	 tv1.setText("Waiting");
		             }
		             
		             ViewGroup ll = (ViewGroup)ret.findViewById(R.id.detailSelectLayout);
		             
		         	if((position % 2)==0)
		         		ll.setBackgroundColor(Color.TRANSPARENT);
		         	else
		         		ll.setBackgroundColor(0x10000000);
		         	
		         	ImageView iv = (ImageView)ret.findViewById(R.id.detailSelectIcon);
		         	
		         	// Download rows have no icon, so the icon view is hidden.
		         	iv.setVisibility(View.GONE);
	             }
             } 
            return ret;
        }
    };
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		switch(item.getItemId()) {
			case android.R.id.home:
		        finish();
		        ret = true;
		        break;
			default:
				ret = false;
				break;
		}
		
		return ret;
	}

}
