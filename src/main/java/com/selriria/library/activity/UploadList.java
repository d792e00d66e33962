/*
 * Lists the application's upload queue and keeps it current while uploads run. The first entry
 * shows as uploading, with progress and errors, and the rest show as waiting. A thread started
 * from onCreate polls every 100 ms; when the count, the first upload's photo index or its error
 * text changes, it posts a title and list refresh to the UI thread. onDestroy clears
 * runBackgroundTask to end that loop. After a confirmation dialog, the menu marks the first queued
 * upload, or every one, for killing.
 */
package com.selriria.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.FileUpload;
import com.selriria.library.domain.Upload;

public class UploadList extends SherlockFragmentActivity {
	private static final String TAG = UploadList.class.toString();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * volatile, so the polling thread sees the false that onDestroy writes on the UI thread.
	 */
	private volatile boolean runBackgroundTask;

	/**
	 * Snapshots from the last refresh that the polling loop compares against to detect change.
	 * lastErrors is written by getView whenever row 0 is drawn.
	 */
	private int lastUploadCnt;
	private int lastPhotosCnt;
	private String lastErrors = "";
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_list);
        ListView lv = (ListView)findViewById(android.R.id.list);
        lv.setTextFilterEnabled(true);
        updateTitle();
        AppOrderApplication app = ((AppOrderApplication)getApplication());
        // adapter is a field set up at construction, so it already exists here. It reads the queue
        // from the application on every call instead of holding a copy.
        lv.setAdapter(adapter);
        lv.invalidate();
        app.setReturnHere(ReportList.class);
        fieldOfficerCore.setColors();
        // Started last, after the adapter is attached, so the first snapshot matches what the list
        // shows.
        backgroundTask();
    }

    @Override
    protected void onDestroy() {
    	// This only stops the loop; the thread exits at its next wake-up, within about 100 ms.
    	runBackgroundTask = false;
    	super.onDestroy();
    }

    private Upload getItem(int i) {
    	// Goes through the adapter, which returns null past the end, so callers get null when the
    	// queue has shrunk.
    	return ((Upload)adapter.getItem(i));
    }
    private void backgroundTask() {
    	runBackgroundTask = true;
    	lastUploadCnt = adapter.getCount();
    	// The snapshot is taken before the thread starts, so the first poll fires only on a real
    	// change. With an empty queue the photo count is 0.
    	lastPhotosCnt = adapter.getCount() > 0 ? getItem(0).getPhotoIndex() : 0;
		Thread t =  new Thread() {
            public void run() {
                while (runBackgroundTask) {
    				try {
                    	Thread.sleep(100);
    				} catch (InterruptedException e) {
    					Log.e(TAG, "sleep interrupted");
    				}  
    				// Checked again after the sleep so that no refresh is posted once onDestroy
    				// has run.
    				if (!runBackgroundTask) break;
    					// On an empty queue getItem(0) is null, and errorString returns "" for
    					// null, so the error test needs no count guard. Example: the queue
    					// dropping from 2 to 1 after an upload finishes triggers a refresh.
    					if (   lastUploadCnt != adapter.getCount()
    						|| (adapter.getCount() > 0 && lastPhotosCnt != getItem(0).getPhotoIndex())
    						|| !lastErrors.equals(errorString(getItem(0)))) {
    						lastUploadCnt = adapter.getCount();
    						lastPhotosCnt = adapter.getCount() > 0 ? getItem(0).getPhotoIndex() : 0;
    						// lastErrors is cleared rather than copied, and getView recomputes it
    						// when the first row is redrawn. Until then, any non-empty error text
    						// differs from "" and keeps the condition true.
    						lastErrors = "";
    						// The adapter and action bar are touched only on the UI thread; the
    						// poller just records state.
    						runOnUiThread(new Runnable() {
    							public void run() {
    								updateTitle();
    		    					adapter.notifyDataSetChanged();
    							}
    						});    						
    					}
                }	
            }
		};
		t.start();
    }
    
    private void updateTitle() {
		// For example, three queued uploads give "Uploading - 3".
		String title = String.format("Uploading - %d", adapter.getCount());
		getSupportActionBar().setTitle(title);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.upload, menu);
	    return true;
	}
	
    private BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() {
        	AppOrderApplication app = ((AppOrderApplication)getApplication());
    		return app.getUploads().getUploads().size();
        }
        
        @Override public Object getItem(int i) {
        	AppOrderApplication app = ((AppOrderApplication)getApplication());
        	// The poller may call this while the queue shrinks, so an index past the end returns
        	// null instead of throwing.
        	if (i >= getCount()) return null; //prevent exception when running in background
    		return app.getUploads().getUploads().get(i);
        }
        
        @Override public long getItemId(int i) {
            return i;
        }
        
        @Override public View getView(int i, View v, ViewGroup vg) {
        	View ret;
        	if (i>getCount()){
        		      // prevent exception when running in background  		
        		ret=null;
        	}
        	else {
    			// A fresh row is inflated on every call; the recycled view v is not reused.
    			ret = View.inflate(UploadList.this, R.layout.report_row, null);
    			Upload upload = (Upload)getItem(i);
    			if (upload != null){
    				TextView tvt1 = ((TextView)ret.findViewById(R.id.text1));
    				TextView tvt2 = ((TextView)ret.findViewById(R.id.text2));
    				// Row 0 is the upload in progress. Example: photoIndex 2 with 5 photos reads
    				// "2 of 5 photos uploaded".
    				if (i==0) {
	    				tvt1.setText("Uploading");
	    				tvt2.setText(String.format("%d of %d photos uploaded",upload.getPhotoIndex(), upload.getPhotos().size()));
	    				TextView tv3 = ((TextView)ret.findViewById(R.id.text3));
	    				tv3.setTextColor(Color.RED);
	    				// Stored so the poller can compare later error text against what is on
	    				// screen.
	    				lastErrors = errorString(upload);
	    				tv3.setText(lastErrors);
    				}
    				else {
	    				tvt1.setText("Waiting");
	    				tvt2.setText(String.format("%d photos", upload.getPhotos().size()));
    				}
    				
    				ViewGroup vl = (ViewGroup)ret.findViewById(R.id.detailSelectLayout);
    				if (i%2==0){
    					vl.setBackgroundColor(Color.TRANSPARENT);
    				}
    				else{
    					vl.setBackgroundColor(0x10000000);
    				}
    				
    				ImageView icon = (ImageView) ret.findViewById(R.id.detailSelectIcon);
    				icon.setImageDrawable(null);
    				// The icon previews the next photo to send, photos.get(photoIndex), read from
    				// app-private storage through getFileStreamPath. Once every photo has been
    				// sent, the icon stays empty.
    				if (upload.getPhotoIndex()<upload.getPhotos().size()) {
    					FileUpload f = upload.getPhotos().get(upload.getPhotoIndex());
    					icon.setImageURI(Uri.parse(getFileStreamPath(f.getFileName()).toString()));
    				}
    			}
        	}
        	return ret;
        }
    };
	
	 /**
	  * Sets the kill flag on queued uploads. With all set to false, the loop stops after marking
	  * the first one, the upload in progress.
	  */
	 private void kill(boolean all) {
	    	AppOrderApplication app = ((AppOrderApplication)getApplication());
			int i=0;
			for(Upload upload:app.getUploads().getUploads()) {
				upload.setKill(true);
				i++;
				if (!all && i>0) break;			
			}		
	 }
	 
	 private void killDialog(final boolean all) {
		 String msg="This will kill the first item in this list. Photos will be transferred to the gallery on next startup. May take 10 seconds.";
		 if (all) {
			 msg="This will kill all items in this list. Photos will be transferred to the gallery on next startup. May take 10 seconds.";
		 }
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Not cancelable, so only Ok or Cancel closes the dialog. Ok runs kill(all) before
		    // dismissing it.
		    builder.setMessage(msg)
		           .setCancelable(false)
		           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
					    	kill(all);
		                    dialog.cancel();
		               }
		           })
		           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean ret = true;
	     int itemId = item.getItemId();
		 if (itemId == R.id.kill) {
		        	killDialog(false);
		 }
		 else if (itemId == R.id.killAll) {
			    killDialog(true);
		 }		 
		 else if (itemId == android.R.id.home) {
	     		finish();
		 }
		 else {
		         ret = false;
		 }
		 // Returning false for unknown items lets default menu handling proceed.
		 return ret;
	 }	
	 
	 /**
	  * Builds one line per error entry, formatted as "count - key" followed by CRLF; for example,
	  * {"timeout"→3} gives "3 - timeout\r\n". Map values must suit %d. A null upload or a null
	  * error map gives "".
	  */
	 private String errorString(Upload upload) {
		 String ret = "";
		 if (upload != null && upload.getErrors()!=null) {
			StringBuilder sb = new StringBuilder();
			for(String key:upload.getErrors().keySet()){
				sb.append(String.format("%d - %s", upload.getErrors().get(key), key)).append("\r\n");
			}
			ret = sb.toString(); 
		 }
		 return ret;
	 }
}
