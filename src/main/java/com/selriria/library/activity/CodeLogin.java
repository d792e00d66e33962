/*
 * Logs a field user in with a single code, or skips the form when a saved login is found. onCreate
 * reads the file named in the logged-in marker file, and if it holds a numeric user id it calls
 * proceed at once. Otherwise the send key or the login button shows a progress dialog and runs
 * loginTask on a background thread. That thread checks the code with the server, fetches the
 * user's startup and sync data, configures the Downloader, writes the marker and calls proceed.
 * Failure messages are posted through mHandler so their alert dialogs are built on the UI thread.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import java.io.File;
import java.io.IOException;

public class CodeLogin extends SherlockFragmentActivity  implements Progress.ProgressDialogListener {
	
	private static final String TAG = CodeLogin.class.toString();
	/**
	 * Intent extra that login() sets; its presence lets the activity survive its first onResume.
	 */
	private static final String REASON = "reason";

	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		
		super.onResume();
		// Without the extra the activity finishes; with it, the extra is removed so any later
		// resume finishes the activity.
		if(getIntent().getStringExtra(REASON) == null) {
			finish();
			Log.d(Login.class.toString(), "Login activity finished");
		} else {
			getIntent().removeExtra(REASON);
		}
	}

	/**
	 * Created along with the activity on the UI thread, so Runnables posted from loginTask run
	 * there.
	 */
	final Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		
		super.onCreate(savedInstanceState);
	
		AppOrderApplication application = (AppOrderApplication)getApplication();
		
		setContentView(R.layout.code_login);
		
		EditText pass = (EditText) findViewById(R.id.password);
	    pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		          // Only the send action starts a login, but returning true consumes every editor
		          // action.
		          if (actionId == EditorInfo.IME_ACTION_SEND){
		        	  DialogUtility.showProgressDialog(CodeLogin.this, "", "Logging in...", "Cancel", 0);
		        	  loginTask();
		          }
		          
		          return true;
			}
		});
	    
	    Button lb = (Button) findViewById(R.id.login_button);
	    lb.setOnClickListener(new View.OnClickListener() {
			
	    	@Override
			public void onClick(View arg0) {
				DialogUtility.showProgressDialog(CodeLogin.this, "", "Logging in...", "Cancel", 0);
				loginTask();
			}
		});
	    
	    StartupData sd = getStartupData();
	    
	    if(sd != null) {
	    	Log.d(TAG,"user:"+sd.getUser());
	    	// A user that is missing or not a number leaves i at -1 because parseInt throws, so
	    	// the saved login is ignored and the form stays up.
	    	int i = -1;
	    	try{ 
	    		i = Integer.parseInt(sd.getUser()); 
	    	}catch(Exception e){ 
	    		;
	    	}
	    	
	    	if(sd.getUser() != null && i > -1)
	    		proceed(sd);
	    }
	}
	
	@Override
	public void onCancelProgressDialog(int id) {
	}
	
	/**
	 * Returns null when the marker file is absent or cannot be read; otherwise the file's contents
	 * name the file the startup data is loaded from.
	 */
	private StartupData getStartupData() {
		StartupData data = null;
		
		File loggedInFile = new File(getFilesDir(),Startup.LOGGED_IN_FILE);
		
		if(loggedInFile.exists()) {
			String startupDataFile;
			try {
				startupDataFile = Utilities.readFile(loggedInFile.getPath());
			} catch (IOException e) {
				return data;
			}
			data = (new StartupDataParser()).getStartupDataFromDisk(this,startupDataFile);
		}
		
		return data;
	}
	
	private void saveLoggedInUser(StartupData sd) {
		File loggedInFile = new File(getFilesDir(),Startup.LOGGED_IN_FILE);
		
		// Stores only the startup data's file name; proceed saves the data itself through
		// Parser.saveXml.
		Utilities.writeStringToFile(loggedInFile, sd.fileName());
	}
	
	private void proceed(StartupData sd) {
		AppOrderApplication app = (AppOrderApplication)getApplication();
		app.setStartupData(sd);
		Parser.saveXml(this, sd);
	   
		Intent intent = new Intent(this, Utilities.getHomeClass(this));
		// Clears activities above the home screen in the task and reuses it if it is already on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	   
		startService(new Intent(this, LocationService.class));
	}
	
	protected Runnable mBadLogin = new Runnable(){
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(CodeLogin.this);
			
			builder.setMessage("Invalid login code.")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			
			AlertDialog alert = builder.create();
			
			alert.show();
	    }
	};
	
	protected Runnable mTimedout = new Runnable(){
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(CodeLogin.this);
			
			builder.setMessage("No internet connectivity.")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			
			AlertDialog alert = builder.create();
			
			alert.show();
	    }
	};
	
	/**
	 * Entry point for other screens; the REASON extra keeps onResume from finishing the new
	 * instance.
	 */
	public static void login(Activity activity) {
		Intent intent = new Intent(activity,CodeLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(REASON,"login");
		activity.startActivity(intent);
	}
	
	private void loginTask() {
		Thread t = new Thread() {
	    	  public void run() {
	    		 // The code is lower-cased and sent as both user name and password.
	    		 String pass = ((EditText) findViewById(R.id.password)).getText().toString().toLowerCase();
	    		 
	    		 String id = new StartupDataParser().getUserId(CodeLogin.this,pass,pass);
	    		 DialogUtility.hideProgressDialog(CodeLogin.this);
	    		  
	    		 // A null id means the server could not be reached; the literal -1 means the code
	    		 // was rejected.
	    		 if(id == null) {
	    			 mHandler.post(mTimedout);
	    			 return;
	    		 } else if(id.equals("-1"))
	    			 mHandler.post(mBadLogin);
	    		 else {
	    			 String desc = new StartupDataParser().getUserDescription(CodeLogin.this, id);
	    			 StartupData sd = new StartupDataParser().getUserStartupDataFromServer(CodeLogin.this, id);
	    			 SyncData syncData = new SyncDataParser().fromServer(CodeLogin.this, id);
				 
	    			 sd.setUser(id);
	    			 sd.setUsername(pass);
	    			 sd.setPassword(pass);
	    			 sd.setUserDescription(desc);
	    			 // Sync data is saved before the Downloader is configured; if configure
	    			 // throws, the no-connectivity alert shows and the user is neither saved nor
	    			 // moved on.
	    			 Parser.saveXml(CodeLogin.this, syncData);
	    			 try {
	    				 new Downloader(CodeLogin.this).configure(syncData);
	    			 } catch (Exception e) {
	    				 e.printStackTrace();
	    				 mHandler.post(mTimedout);
	    				 return;
	    			 }
	    			 saveLoggedInUser(sd);
	    			 
	    			 proceed(sd);
	    		 }
	    	  }
	    	};
	    	
		  t.start();
    }
}
