/*
 * Shows a fixed five-entry tools menu and acts on the tapped position: an About dialog with the
 * package version, the upload and download list screens, launching a log-sending app, or a reset
 * through FieldOfficerCore. onCreateView binds the items array to the list and reads the version
 * once. onResume rewrites the Uploads and Downloads labels in that same array with current counts
 * and asks the adapter to redraw. If the log app can't be launched, a cancel/accept dialog
 * appears, and accepting it opens the store page for that package.
 */
package com.selriria.library.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.DownloadList;
import com.selriria.library.activity.UploadList;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.StartupData;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;

public class Tools extends SherlockFragment implements
		AlertCancelAccept.AlertCancelAcceptListener {

	private static final String TAG = Tools.class.toString();
    private static final String SEND_LOG_PACKAGE = "org.l6n.sendlog";
	
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(
			(SherlockFragmentActivity) getActivity());

    private int versionNumber;

    private String versionName;

    /**
     * Labels in list order. onSelect switches on these positions, so reordering the entries means
     * changing its cases too. The ArrayAdapter reads this same array, so when onResume overwrites
     * entries 1 and 2 in place, notifyDataSetChanged is enough to show the new text.
     */
    String[] items = new String[] { "About", "Uploads", "Downloads", "Send Log",
            "Reset" };
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.plain_list, container, false);

 		ListView lv =
      		 (ListView) ret.findViewById(android.R.id.list);
		
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onSelect(adapterView, i, l);
            }
        });
		
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(getActivity(), R.layout.list_black_text, R.id.list_content, items);

		lv.setAdapter(adapter);
        // If the app's own package can't be found, versionNumber stays 0 and versionName stays
        // null, and the About text then prints 0 and null.
        PackageInfo pinfo = null;
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionNumber = pinfo.versionCode;
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
		return ret;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		fieldOfficerCore = new FieldOfficerCore((SherlockFragmentActivity) getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();

        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        // Counts are read from the application object on every resume, so returning from
        // UploadList or DownloadList shows fresh totals; with 3 uploads the label becomes "Uploads
        // - 3".
        int cnt = app.getUploads().getUploads().size();
        items[1] = "Uploads - " + cnt;
        cnt = app.getDownloads().size();
        items[2] = "Downloads - " + cnt;

        ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
        ((ArrayAdapter)lv.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

	protected void onSelect(AdapterView parent, int position, long id) {
        switch (position)   {
            case 0:
                // With versionCode 12 and versionName 1.4 this gives the app name, a blank line,
                // then "Version code: 12" and "Version name:1.4", each line ended by CRLF.
                String msg = String.format("%s\r\n\r\nVersion code: %d\r\nVersion name:%s\r\n",
                    getString(R.string.app_name), versionNumber, versionName);
                DialogUtility.showAlertOk(getActivity(), "About", msg, -1, false);
                break;
            case 1:
                Intent intent = new Intent(getActivity(), UploadList.class);
                startActivity(intent);
                break;
            case 2:
                Intent intent2 = new Intent(getActivity(), DownloadList.class);
                startActivity(intent2);
                break;
            case 3:
                try {
                    // Launch SendLog; a missing package ends up in the catch below
                    Intent slIntent = getActivity().getPackageManager().getLaunchIntentForPackage(SEND_LOG_PACKAGE);
                    slIntent.setType("5|com.google.android.gm.ComposeActivityGmail|logs@support.example");
                    AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
                    StartupData sd = app.getStartupData();
                    // The subject has the form "appName - realName (username,versionCode)", built
                    // from the startup data held by the application.
                    String title = String.format("%s - %s (%s,%s)", sd.getAppName(), sd.getUserRealName(),
                            sd.getUsername(), versionNumber);
                    slIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    startActivity(slIntent);
                }
                catch (Exception e) {
                    // Any exception in the block lands here, including a null launch intent. The
                    // dialog's accept button calls onAcceptAlertCancelAccept on this fragment.
                    DialogUtility.showAlertCancelAccept(this, "SendLog", "SendLog is not installed. Install?", "Install", -1);
                }

                break;
            case 4:
                fieldOfficerCore.resetTask(true);
                break;
        }
	}

    public void onCancelAlertCancelAccept(int id) {
    }

    /**
     * Opens the store listing for the log app through a market: URI. The id argument is ignored,
     * so every accept dialog raised by this fragment leads here.
     */
    public void onAcceptAlertCancelAccept(int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("market://details?id=%s", SEND_LOG_PACKAGE)));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled. Any other item returns false, which leaves it for other
        // menu handlers.
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close the screen
                getActivity().finish();

                ret = true;
                break;

        }
        return ret;
    }


}
