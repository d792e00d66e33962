/*
 * Lists the photos of the current working report item. onCreate casts that item to Photos, gets an
 * ImageAdapter bound to this activity and sets it on the plain list. The home action finishes the
 * activity.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.Photos;

public class ViewPhotos extends SherlockFragmentActivity {
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    /**
     * Assigned only in onCreate and held for the life of the activity.
     */
    private Photos.ImageAdapter imageAdapter;
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.plain_list);
    	AppOrderApplication app = ((AppOrderApplication)getApplication());
        // The cast requires the current item to be a Photos; any other type throws
        // ClassCastException here.
        Photos photos = (Photos)app.getWorkingReportType().getCurrent();
        
        ListView lv = (ListView)findViewById(android.R.id.list);
        // The adapter comes from the Photos item itself, so the list shows that item's images in
        // the order the adapter supplies them.
        imageAdapter = photos.getImageAdapter(this);
        lv.setAdapter(imageAdapter);
  		fieldOfficerCore.styleActionBar("Photos");
    }
    
    @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
	     		finish();
	       		return true;
	     default:
	         return false;
	     }
	 }	
}
