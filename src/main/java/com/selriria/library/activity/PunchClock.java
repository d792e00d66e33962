/*
 * Shows the punch clock in one of two shapes, chosen by the user's role. A user whose role is
 * above plain user gets List and Scan action bar tabs, and a worker thread fetches the users that
 * the tab fragments read through getUsers once a refresh broadcast goes out. Any other user sees a
 * single self-punch fragment. Nothing is built when the app state was lost.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Users;
import com.selriria.library.fragment.PunchClockList;
import com.selriria.library.fragment.PunchClockQRCode;
import com.selriria.library.fragment.PunchClockSelf;
import com.selriria.library.fragment.interfaces.UsersProvider;
import com.selriria.library.xml.UsersParser;

/**
 * A user punches themself; a supervisor punches others, from a list or by scanning their QR code.
 */
public class PunchClock extends SherlockFragmentActivity implements UsersProvider {
	private static final String TAG = PunchClock.class.toString();
	private static final String TAB = "tab";
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private Users users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = ((AppOrderApplication) getApplication());
		// When wasKilled is true the activity is already finishing and restarting from Startup, so
		// no screen is built.
		if (!app.wasKilled(this)) {
			fieldOfficerCore.styleActionBar("Punch Clock");
			if (fieldOfficerCore.userRoleGreaterThanUser()) {
				loadUsers(app.getStartupData().getUser());
				ActionBar actionBar = getSupportActionBar();
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				addTab(actionBar, "List", PunchClockList.class);
				addTab(actionBar, "Scan", PunchClockQRCode.class);
				// Tabs are built again on each creation, and only the selected index comes back,
				// as stored by onSaveInstanceState.
				if (savedInstanceState != null) {
					actionBar.setSelectedNavigationItem(savedInstanceState.getInt(TAB));
				}
			} else if (savedInstanceState == null) {
				// After a recreation the fragment manager restores the self fragment itself, so
				// adding it again would stack a second copy.
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PunchClockSelf()).commit();
			}
		}
	}

	private void addTab(ActionBar actionBar, String text, final Class<? extends Fragment> fragmentClass) {
		// The class name serves as both the fragment's tag and its instantiate argument, which is
		// how onActivityResult finds the QR code fragment.
		final String tag = fragmentClass.getName();
		actionBar.addTab(actionBar.newTab().setText(text).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment == null) {
					// The first selection creates the fragment and later ones reattach it, so the
					// fragment survives tab switches and keeps its state.
					ft.add(android.R.id.content, Fragment.instantiate(PunchClock.this, tag), tag);
				} else {
					ft.attach(fragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment != null) {
					ft.detach(fragment);
				}
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	private void loadUsers(final String userId) {
		new Thread() {
			@Override
			public void run() {
				// The server call runs off the UI thread, and the result, which may be null, is
				// stored and announced on the UI thread.
				final Users result = new UsersParser().getUsersFromServer(PunchClock.this, userId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						users = result;
						Log.d(TAG, "users " + (users == null ? "not loaded" : users.getUsers().size()));
						// The action is the package name with the suffix joined on directly, with
						// no dot, so listeners must build the same string.
						sendBroadcast(new Intent(getPackageName() + "INTENT_USER_REFRESH_COMPLETE"));
					}
				});
			}
		}.start();
	}

	@Override
	public Users getUsers() {
		return users;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	// the scan is started from this activity, its result belongs to the QR code fragment
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(PunchClockQRCode.class.getName());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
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
