/*
 * Shows the splash layout unless the application reports it was killed, and on resume moves the
 * working report type's current step forward when the launching intent carries a "reason" extra.
 * Without that extra the activity finishes. The extra is removed after use, so a later resume
 * finishes the activity instead of advancing a second time. Activity results are passed to the
 * shared DetailActivityCore, which getCore exposes to the rest of the detail flow.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;

public class WizardRoot extends SherlockFragmentActivity implements DetailActivityCoreHolder {
    private DetailActivityCore core = new DetailActivityCore(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) {
        } else {
            setContentView(R.layout.splash);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String reason = getIntent().getStringExtra("reason");
        if (reason != null) {
            AppOrderApplication app = (AppOrderApplication) getApplication();
            app.getWorkingReportType().getCurrent().next(this);
            getIntent().removeExtra("reason");
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.core.onActivityResult(requestCode, resultCode, data);
    }

    public DetailActivityCore getCore() {
        return core;
    }
}
