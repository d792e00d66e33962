/*
 * Shows the reports scheduled for one day and fetches them from the server the first time that day
 * is shown. The day is an offset in days from today, held in the activity field offset. The minus
 * and plus buttons, the date picker and the Today menu item change it through
 * CalendarList.setOffset, which notifies the list. The list's getCount calls getDates, which looks
 * up the M/d/yy string for that offset in the working report type's date cache. On a miss while no
 * load is running it starts downloadActivitiesTask, which fetches on a background thread, caches
 * the result on the UI thread and notifies the list again so the rows are drawn.
 */
package com.selriria.library.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.GregorianCalendarPlus;
import com.selriria.library.xml.DateDetailsParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarDay extends SherlockFragmentActivity implements Progress.ProgressDialogListener {

	private static final String TAG = CalendarDay.class.toString();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	CalendarList calendarList;
	/**
	 * Last result of the background fetch; written on the download thread and read by the Runnable
	 * it posts to the UI thread.
	 */
	DateDetails tasks; 
	/**
	 * Set by onCancelProgressDialog; the download thread checks it once the fetch returns and then
	 * drops the result instead of caching it.
	 */
	boolean cancel;
	
	/**
	 * Used both for the header label and for the date cache key, so what is shown and what is
	 * stored share one pattern.
	 */
	private SimpleDateFormat md_sdf = new SimpleDateFormat("M/d/yy");
	private SimpleDateFormat diw_sdf = new SimpleDateFormat("E");
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Returns before any view is set up when wasKilled reports true.
		if(!app.wasKilled(this) == false)
			return;
		
		setContentView(R.layout.calendar_day);
		
		findViewById(R.id.minus).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				changeDay(-1);
			}
		});
		findViewById(R.id.plus).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				changeDay(1);
			}
		});
		findViewById(R.id.dateButton).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// The picker opens on the current date, not on the day being shown.
	        	Calendar cal = Calendar.getInstance();
	            new DatePickerDialog(CalendarDay.this, mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	        }
	    });
		
		calendarList = new CalendarList();
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads the clicked row's DateDetail from the cache for the current offset, the
				// same list getView draws from.
				DateDetail dd = calendarList.getDates().get(position);
				ViewReport.view(CalendarDay.this, dd.getReport().getId(), dd.getReport().getReportType());
			}
		});
        lv.setEmptyView(findViewById(R.id.empty));
        lv.setAdapter(calendarList);
        // Integer.MAX_VALUE marks an intent without an offset extra; that case falls back to 0,
        // which is today.
        calendarList.setOffset(getIntent().getIntExtra("offset", Integer.MAX_VALUE));
        if(calendarList.getOffset() == Integer.MAX_VALUE)
        	calendarList.setOffset(0);
        updateView();
        
        app.setReturnHere(CalendarDay.class);
		fieldOfficerCore.setColors();
		getSupportActionBar().setTitle("Calendar");

		
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			GregorianCalendarPlus date = new GregorianCalendarPlus(year,monthOfYear,dayOfMonth);
			GregorianCalendarPlus today = new GregorianCalendarPlus();
			// The difference of the two getJulianDay values becomes the offset, so updateView and
			// getDateSelString add it in days to the current date.
			calendarList.setOffset(date.getJulianDay()-today.getJulianDay());
			updateView();
		}
	};
	/**
	 * True while a fetch is under way, so repeated getCount calls from the ListView do not start a
	 * second download for the same day.
	 */
	private boolean loading = false;
	/**
	 * Days from today of the shown date, negative for past days; stored here but read and written
	 * through CalendarList.
	 */
	private long offset = 0;
    
	/**
	 * Disabled during a download so the shown day cannot change while its fetch runs.
	 */
	private void enableButtons(boolean b) {
		findViewById(R.id.minus).setEnabled(b);
		findViewById(R.id.plus).setEnabled(b);
		findViewById(R.id.dateButton).setEnabled(b);
	}
	
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG,"resumed");
		
		AppOrderApplication app = (AppOrderApplication) getApplication();
		
		// Empties the whole date cache so each resume refetches the shown day;
		// notifyDataSetChanged makes getCount miss the cache and start the download.
		app.getWorkingReportType().clearDates();
		calendarList.notifyDataSetChanged();
		updateView();
	}
	
	
	private void changeDay(int i) {
		// Example: offset 0 and the plus button give 1, tomorrow; setOffset also refreshes the
		// list.
		calendarList.setOffset(calendarList.getOffset()+i);
		updateView();
	}
	
	public static class System{
	}
	
	public void updateView() {
		Calendar cal = Calendar.getInstance();
        // The long offset is cast to int for Calendar.add; offset -2 labels the header with the
        // weekday name and M/d/yy of two days ago.
        cal.add(Calendar.DATE, (int)calendarList.getOffset());
		((TextView)findViewById(R.id.name)).setText(diw_sdf.format(cal.getTime()));
		((TextView)findViewById(R.id.date)).setText(md_sdf.format(cal.getTime()));
	}
	
	/**
	 * Gives the M/d/yy key of the selected day, used by getDates, getView and viewMap.
	 */
	private String getDateSelString() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, (int)offset);
        return md_sdf.format(cal.getTime());
	}
	
	/**
	 * mdyy is captured at the start, so the result is filed under the day that was asked for even
	 * if the offset changes before the fetch ends.
	 */
	private void downloadActivitiesTask(final String mdyy) {
		cancel = false;
		enableButtons(false);
		DialogUtility.showProgressDialog(this, "", "Loading.", "Cancel", 0);
		Thread t = new Thread() {
			public void run() {
				AppOrderApplication app = (AppOrderApplication)getApplication();
				tasks = new DateDetailsParser().getActivitiesForDate(CalendarDay.this,app.getStartupData().getUser(),app.getReportType().getId().toString(),mdyy);
				// A null result from the parser is reported to the user as no connectivity.
				if(tasks == null) {
					runOnUiThread(new Runnable(){
	    				public void run() {
	    					DialogUtility.hideProgressDialog(CalendarDay.this);
	    					enableButtons(true);
	    			    	Toast.makeText(CalendarDay.this, "No internet connectivity.", Toast.LENGTH_SHORT).show();
	    			    	loading = false;
	    				} });
				} else {
					if(cancel)
						runOnUiThread(new Runnable(){
		    				public void run() {
		    					DialogUtility.hideProgressDialog(CalendarDay.this);
		    					enableButtons(true);
		    					loading = false;
		    				} });
					else {
						runOnUiThread(new Runnable() {
		    				public void run() {
		    					AppOrderApplication app = (AppOrderApplication)getApplication();
		    					// The entry is cached before notifyDataSetChanged because the
		    					// redraw calls getCount, which must find it here or it would start
		    					// another download.
		    					app.getWorkingReportType().getDates().put(mdyy, tasks.getDateDetails());
		    					DialogUtility.hideProgressDialog(CalendarDay.this);
		    					
		    					calendarList.notifyDataSetChanged();
		    					
		    					enableButtons(true);
		    				}
		    			});
		    			// Cleared on the download thread right after the UI update is posted, not
		    			// inside the posted Runnable.
		    			loading = false;
					}
				}
			}};
	
	    t.start();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.calendar_day, menu);
        return true;
    }
    
    private void viewMap() {
    	AppOrderApplication app = (AppOrderApplication)getApplication();
    	// Stores the selected day's key on the working report type before ReportMap starts.
    	app.getWorkingReportType().setDateSelectionString(getDateSelString());
		Intent intent = new Intent(this,ReportMap.class);
		startActivity(intent);
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
                		// app icon in action bar clicked
                        finish();
                        return true;
        } else if (itemId == R.id.viewMap) {
        				viewMap();
        				return true;
        } else if (itemId == R.id.today) {
        				// Back to today; setOffset notifies the list, which loads today if it is
        				// not cached.
        				calendarList.setOffset(0);
        				updateView();
        				return true;
        }
                
        return false;
    }
           
    private class CalendarList extends BaseAdapter {
    	
    	/**
    	 * Returns an empty list on a cache miss, so the list shows its empty view until the
    	 * download fills the cache; on a hit it returns the list from getDates(mdyy).
    	 */
    	public List<DateDetail> getDates() {
			AppOrderApplication app = (AppOrderApplication)getApplication();
    		
			String mdyy = getDateSelString();
			
    		List<DateDetail> dd = null;
    		
    		// A null date map is handled like a miss.
    		if(app.getWorkingReportType().getDates() != null)
    			dd = app.getWorkingReportType().getDates().get(mdyy);
    			
	    	if(!loading && dd == null) {
	    		Log.d(TAG,"download activities");
	    		loading = true;
				downloadActivitiesTask(mdyy);
	    	}
	    	if(dd == null) {
	    		return (new ArrayList<DateDetail>());
	    	} else {
	    		Log.d(TAG,"already have activities for:"+mdyy);
	    		return app.getWorkingReportType().getDates(mdyy);
	    	}
		}
        public int getCount() {
        	List<DateDetail> dd = getDates();
        	return dd.size();
        }

        /**
         * Returns the position, not the DateDetail; clicks read the item from getDates instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

         public View getView(int position, View convertView, ViewGroup parent) {
             View ret;
             
             if (convertView == null)
     			ret = View.inflate(CalendarDay.this, R.layout.report_row, null);
             else
            	 ret = convertView;
             
             AppOrderApplication app = (AppOrderApplication)getApplication();
             
             // Reads the cache directly instead of through getDates, so drawing a row never starts
             // a download.
             List<DateDetail> dates = app.getWorkingReportType().getDates(getDateSelString());
             
             Report report = dates.get(position).getReport();
             
             TextView tv = (TextView)ret.findViewById(R.id.text1);
             tv.setText(String.format("%s",dates.get(position).getName()));
             
           	 TextView reportTypeText = (TextView)ret.findViewById(R.id.reportType);
             
           	reportTypeText.setText(String.format("%s - %s", report.getCounter(), report.getType()));
           	
           	tv = (TextView)ret.findViewById(R.id.text3);
             String address = "";
             
             // An address that is the literal text null is shown as blank.
             if(report.getAddress() != null && !report.getAddress().equals("null"))
            	 address = report.getAddress();
             
             tv.setText(address);
                       
             ViewGroup ll = (ViewGroup)ret.findViewById(R.id.detailSelectLayout);
             
         	// Even rows stay transparent and odd rows get a faint translucent shade, striping the
         	// list.
         	if((position%2)==0)
         		ll.setBackgroundColor(Color.TRANSPARENT);
         	else
         		ll.setBackgroundColor(0x10000000);
         	
         	ImageView iv = (ImageView)ret.findViewById(R.id.detailSelectIcon);
         	// Clears any image left in a recycled row before the new one is set.
         	iv.setImageDrawable(null);
         	
         	if(report.hasMainPhoto()) {
         		// A server photo is loaded asynchronously into the row; otherwise the full
         		// report's local photo is used when one exists.
         		app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(CalendarDay.this,90), iv);
         	} else {
         		Report r = app.getWorkingReportType().getFullReport(report.getId());
         		if(r != null && r.getMainPhotoLocal() != null)
         			iv.setImageDrawable(r.getMainPhotoLocal());
         	}
         	
         	iv = (ImageView)ret.findViewById(R.id.statusIcon);
         	iv.setImageDrawable(FieldOfficerCore.getStatusIcon(CalendarDay.this, report));
         	
         	
            return ret;
        }
         
         public long getOffset() {
 			return offset;
 		}
		/**
		 * Writes the activity's offset field and notifies the list, which re-queries getCount and
		 * so may start a download for the new day.
		 */
		public void setOffset(long offset) {
 			CalendarDay.this.offset = offset;
         	notifyDataSetChanged();
         }
    }

	public void onCancelProgressDialog(int id) {
		// Only sets the flag; the fetch keeps running and its result is discarded when it arrives.
		cancel = true;
		Toast.makeText(this, "Canceled.", Toast.LENGTH_SHORT).show();
	}

	protected void onSaveInstanceState(Bundle outState) {
		;
	} 
}
