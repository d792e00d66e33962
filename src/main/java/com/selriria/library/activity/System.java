/*
 * Screen that hosts SystemFragment under an action bar titled from the TITLE extra, or "System"
 * when that extra is absent. Nothing is set up when the application reports it was killed. Home
 * finishes the activity, and cancelling a progress dialog resets through FieldOfficerCore.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.SystemFragment;
import com.selriria.library.fragment.dialog.Progress;

/**
 * Inside this package the unqualified name System refers to this class, not java.lang.System.
 */
public class System extends SherlockFragmentActivity implements Progress.ProgressDialogListener {
    public static final String TITLE = "TITLE";
    private static final String TAG = System.class.toString();
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = ((AppOrderApplication) getApplication());
        if (!app.wasKilled(this)) {
            String name = "System";
            if (getIntent().getStringExtra(TITLE) != null) {
                name =  getIntent().getStringExtra(TITLE);
            }
            fieldOfficerCore.styleActionBar(name);
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it, avoiding a duplicate.
            if (savedInstanceState == null) {
                Fragment newFragment = new SystemFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void onCancelProgressDialog(int id) {
        FieldOfficerCore.cancelReset();
    }
}
