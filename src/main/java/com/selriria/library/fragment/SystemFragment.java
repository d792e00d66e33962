/*
 * Fills an about/settings screen with the app version and, for registered users, the username. It
 * also offers links to policy and attribution texts, a reset button, and a crash button shown only
 * in debuggable builds. Each text link opens TextViewer with the text passed in the intent.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.TextViewer;
import com.selriria.library.activity.common.FieldOfficerCore;

public class SystemFragment extends SherlockFragment {
	protected FieldOfficerCore fieldOfficerCore;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fieldOfficerCore = new FieldOfficerCore(getSherlockActivity());
		View ret = inflater.inflate(R.layout.system, container, false);
		AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
		try {
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// Version shows as name then code, for example "2.1 (21)".
			String version = String.format("%s (%d)", pinfo.versionName, pinfo.versionCode);
			((TextView)ret.findViewById(R.id.versionText)).setText(String.format(version));
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (app.getStartupData().getRegistered()) {
			ret.findViewById(R.id.userName).setVisibility(View.VISIBLE);
			((TextView)ret.findViewById(R.id.userNameText)).setText(app.getStartupData().getUsername());
		}
		
		textItem(ret, "Privacy Policy", R.id.privacyPolicy, app.getStartupData().getPrivacyPolicy());
		textItem(ret, "Terms & Conditions", R.id.termsConditions, app.getStartupData().getTermsConditions());
		textItem(ret, "Attributions", R.id.attributions, app.getAttributions());
		
		ret.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reset is passed to FieldOfficerCore with a true flag.
				fieldOfficerCore.resetTask(true);
			}
		});
		
		// The debuggable flag in the application info decides whether the crash row is wired and
		// shown.
		if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			ret.findViewById(R.id.crashButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Integer division by zero throws an ArithmeticException that nothing catches,
					// so the app stops.
					int i = 1/0;
				}
			});
			ret.findViewById(R.id.crash).setVisibility(View.VISIBLE);			
		}		
		
		return ret;
	}
	
	private void textItem(View view, final String title, int id, final String text) {
		// A row is shown and made clickable only when its text is non-null and not blank.
		// Otherwise the row is left as the layout defines it.
		if ((text != null) && (!text.trim().equals(""))) {
			view.findViewById(id).setVisibility(View.VISIBLE);
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getSherlockActivity(), TextViewer.class);
					// TextViewer receives the title and body through the "TITLE" and "TEXT"
					// extras.
					intent.putExtra("TITLE", title);
					intent.putExtra("TEXT", text);
					startActivity(intent);
				}
			});
		}
	}

}
