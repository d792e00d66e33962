/*
 * Displays one image whose location comes in the "url" intent extra; viewPhoto is the helper that
 * builds and starts that intent. Local paths are loaded directly, and anything else goes to the
 * application's drawable manager to fetch on a thread. Nothing is shown when app.wasKilled(this)
 * returns true.
 */
package com.selriria.library.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

public class ViewPhoto extends SherlockFragmentActivity {
	private static final String TAG = ViewPhoto.class.toString();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppOrderApplication app = ((AppOrderApplication)getApplication());
        if (!app.wasKilled(this)) {
	        setContentView(R.layout.view_photo);
	        String url = getIntent().getStringExtra("url");
	        Log.d(TAG, url);
	        ImageView image = (ImageView) findViewById(R.id.image);
            // Strings starting with "/data" are treated as on-device file paths and parsed
            // straight into a URI for the ImageView.
            if (url.startsWith("/data")){
            	image.setImageURI(Uri.parse(url));
            }
            else{
            	// Other locations go to fetchDrawableOnThread along with the target ImageView, so
            	// the UI thread does not do the loading.
            	app.getDrawableManager().fetchDrawableOnThread(url, image, false);
            }
            fieldOfficerCore.styleActionBar("Photo");
        }
	}
	
    public static void viewPhoto(Context context, String url) {
        // The extra key must match the "url" key that onCreate reads.
        final Intent i = new Intent(context, ViewPhoto.class);
        i.putExtra("url", url);
        context.startActivity(i);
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
