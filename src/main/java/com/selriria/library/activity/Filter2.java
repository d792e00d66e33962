/*
 * Placeholder filter screen: unless wasKilled reports true, it shows the coming-soon layout with
 * the current filter string as the action bar title. The home item closes the screen and returns
 * true; every other item returns false and is left to default handling.
 */
package com.selriria.library.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

import java.util.List;

/*
 * Screen for selecting a filter for the report list.
 */
public class Filter2 extends SherlockFragmentActivity {

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);	
	private List<String> list; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppOrderApplication app = (AppOrderApplication)getApplication(); 
		if (!app.wasKilled(this)) {
			setContentView(R.layout.comming_soon);
			this.fieldOfficerCore.styleActionBar(this.fieldOfficerCore.getFilterString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean ret = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
		    finish();
		    ret = true;
			break;
	    }
	    return ret;
	}
}
