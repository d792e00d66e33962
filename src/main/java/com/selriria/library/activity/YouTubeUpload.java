/*
 * Uploads the video attached to the current working report to YouTube, then stores the returned
 * video id on it and closes with RESULT_OK. An account is chosen first if none is selected. Auth,
 * account-picker and channel-link screens return through onActivityResult, which starts a new
 * UploadTask. Upload runs on an AsyncTask: a progress listener writes the shared progressState and
 * progress fields, and onProgressUpdate copies them to the screen. Failures open dialogs whose
 * retry path goes back through account selection.
 */
package com.selriria.library.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.utility.YouTubeVideoUpload;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.io.IOException;
import java.io.InputStream;

public class YouTubeUpload extends SherlockFragmentActivity {
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    /**
     * Progress bar maximum, so progress is measured in thousandths of the file.
     */
    static final int MAX_PROGRESS = 1000;
	/**
	 * Request codes that onActivityResult uses to tell returning screens apart.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 2;
	static final int REQUEST_AUTHORIZATION = 3;
	static final int LINK_ACCOUNT = 4;
    YouTubeVideo youTubeVideo;
    /**
     * Written by update() on the upload thread and read by onProgressUpdate on the UI thread.
     */
    String progressState = "Waiting";
    int progress = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	AppOrderApplication app = (AppOrderApplication) getApplication();
    	// Nothing happens when wasKilled returns true: no layout, no account check, no upload.
    	if (!app.wasKilled(this)) {
            youTubeVideo = (YouTubeVideo)app.getWorkingReportType().getDetails().findDetailTypeByType("youTubeVideo");
        	setContentView(R.layout.youtube_upload);
            fieldOfficerCore.styleActionBar("YouTube Upload");
			// With no selected account the picker runs first, and its result starts the upload
			// from onActivityResult.
			if (app.getAuth(this).getCredential().getSelectedAccountName() == null)	
				chooseAccount();
			else
        		new UploadTask().execute();
    	}
    }
    /**
     * Launches the credential's account picker. The result comes back as REQUEST_ACCOUNT_PICKER.
     */
    private void chooseAccount(){
    	AppOrderApplication app = (AppOrderApplication) getApplication();
		startActivityForResult(app.getAuth(this).getCredential().newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }
	/**
	 * Shown after a GoogleAuthIOException. Cancel closes with RESULT_CANCELED, Switch Account
	 * reopens the picker, and Link Account opens the channel-creation page.
	 */
	private void showUnlinkedAccountDialog() {
    	AppOrderApplication app = (AppOrderApplication) getApplication();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unlinked Google Account")
               .setMessage(app.getAuth().getCredential().getSelectedAccountName() + " is not linked to a YouTube account. Uploading videos requires a linked account.")
               .setCancelable(false)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       setResult(Activity.RESULT_CANCELED);
                       finish();
                   }
               })
               .setNeutralButton("Switch Account", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       chooseAccount();
                   }
               })
               .setPositiveButton("Link Account", new DialogInterface.OnClickListener() {
                   // Returning from the page reports LINK_ACCOUNT, and onActivityResult then
                   // retries the upload whatever the result code.
                   public void onClick(DialogInterface dialog, int id) {
                		String url = "https://m.youtube.com/create_channel?chromeless=1";
                		Intent i = new Intent(Intent.ACTION_VIEW);
                		i.setData(Uri.parse(url));
                		startActivityForResult(i, LINK_ACCOUNT);                   }
               });
        AlertDialog alert = builder.create();
        alert.show();		
	}
	/**
	 * The message is e.getMessage() alone when there are no details, otherwise it is followed by "
	 * : " and the details message.
	 */
	private void showJsonErrorDialog(final GoogleJsonResponseException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload Failed")
               .setMessage(e.getDetails() == null ? e.getMessage() : e.getMessage() + " : " + e.getDetails().getMessage())
               .setCancelable(false)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       setResult(Activity.RESULT_CANCELED);
                       finish();
                   }
               })
               .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                   // Retry does not upload at once: it reopens the account picker, and a chosen
                   // account restarts the upload.
                   public void onClick(DialogInterface dialog, int id) {
                       chooseAccount();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	/**
	 * Shown for any other IOException, with the same Cancel and Retry behaviour as the JSON error
	 * dialog.
	 */
	private void showErrorDialog(final IOException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload Failed")
               .setMessage(e.getMessage())
               .setCancelable(false)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       setResult(Activity.RESULT_CANCELED);
                       finish();
                   }
               })
               .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       chooseAccount();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();		
	}
	/**
	 * Shown when the picker returns no result or no extras. The dialog cannot be cancelled, so the
	 * user must pick an account or close the activity.
	 */
	private void showAccountErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Account Selected")
               .setMessage("Account selection required to upload video to YouTube.")
               .setCancelable(false)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       setResult(Activity.RESULT_CANCELED);
                       finish();
                   }
               })
               .setPositiveButton("Choose Account", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	  chooseAccount();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			 // A successful pick with a null account name falls through silently: no upload starts
			 // and no dialog appears.
			 if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
				 AppOrderApplication app = (AppOrderApplication) getApplication();
				 String accountName = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				 if (accountName != null) {
					 app.getAuth(this).setAccount(this, accountName);
					 new UploadTask().execute();
				 }
			 }
			 else
				 showAccountErrorDialog();
			 break;	
		// Granting access retries the upload. Refusing reopens the account picker.
		case REQUEST_AUTHORIZATION:
			if (resultCode == RESULT_OK)
				new UploadTask().execute();
			else
				chooseAccount();
			break;
		case LINK_ACCOUNT:
			new UploadTask().execute();
 		}
	}
	
    /**
     * Runs upload() on a worker thread. Results and errors are handled in doInBackground itself,
     * so onPostExecute does nothing.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... nothing) {
            // Catch order matters: UserRecoverableAuthIOException is a GoogleAuthIOException, and
            // both are IOExceptions, as is GoogleJsonResponseException, so the most specific types
            // must come first.
            try {
         	String ytid = upload(YouTubeUpload.this, youTubeVideo.getUri().toString(),  getString(R.string.app_name), youTubeVideo.getTitle(), youTubeVideo.getDesc(), this);
    			// A null id leaves the activity open with no result set and no dialog shown.
    			if (ytid != null) {
                    youTubeVideo.setYouTubeId(ytid);
    				setResult(Activity.RESULT_OK);
                    finish();
    			}
    		} catch (UserRecoverableAuthIOException userRecoverableException) {
    			// Opens the consent screen that the library provides. REQUEST_AUTHORIZATION brings
    			// the answer back to onActivityResult.
    			startActivityForResult(userRecoverableException.getIntent(), REQUEST_AUTHORIZATION);
            } catch (final GoogleAuthIOException e) {
            	// Dialogs must be built on the UI thread, so each error handler posts its dialog
            	// there.
            	YouTubeUpload.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUnlinkedAccountDialog();
                    }
                });
            } catch (final GoogleJsonResponseException e) {
            	YouTubeUpload.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showJsonErrorDialog(e);
                    }
                });
            } catch (final IOException e) {
            	YouTubeUpload.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(e);
                    }
                });
            }
            return null;
    	}
    	/**
    	 * Public wrapper around the protected publishProgress, so the upload listener can trigger
    	 * onProgressUpdate.
    	 */
    	public void updateProgress() {
			publishProgress();
		}
		protected void onPostExecute(Void result) {
        }
        /**
         * Takes no values: it reads the shared progressState and progress fields last set by
         * update().
         */
        protected void onProgressUpdate(Void... values) {
			((TextView)findViewById(R.id.title)).setText(progressState);
			((ProgressBar)findViewById(R.id.progressbar)).setProgress(progress);
        }
    }
	
	/**
	 * Builds an authorized YouTube client, reads the file size through a file descriptor, opens
	 * the content stream and passes both to YouTubeVideoUpload.upload. Its return value is used as
	 * the video id. keyWord is the app name.
	 */
	private String upload(Activity activity, String uriString, String keyWord, String title, String desc, final UploadTask task) throws IOException {
		AppOrderApplication app = (AppOrderApplication) activity.getApplicationContext();
        final GoogleAccountCredential credential = app.getAuth().getCredential();
        // The credential retries with exponential back-off, and each request also gets its own
        // back-off handler for IO errors.
        credential.setBackOff(new ExponentialBackOff());
        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = new JacksonFactory();
        YouTube.Builder builder = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                credential.initialize(request);
                request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()) );
            }
        });
        builder.setApplicationName(activity.getString(R.string.app_name));
        YouTube youtube = builder.build();
        Uri uri = Uri.parse(uriString);
        // The size comes from a file descriptor stat before the stream is opened, because the
        // progress fraction needs the total up front.
        long fileSize = activity.getContentResolver().openFileDescriptor(uri, "r").getStatSize();
        ((ProgressBar)findViewById(R.id.progressbar)).setMax(MAX_PROGRESS);
    	InputStream fileInputStream = activity.getContentResolver().openInputStream(uri);
        // The listener gets fileSize so it can turn uploaded bytes into a progress fraction.
        return YouTubeVideoUpload.upload(youtube, fileInputStream, fileSize, keyWord, title, desc, makeListener(fileSize, task));
        
    }
    /**
     * Maps each of the five upload states to a label and then always asks the task to publish, so
     * the screen refreshes on every callback.
     */
    private MediaHttpUploaderProgressListener makeListener(final long fileSize, final UploadTask task) {
    	return new MediaHttpUploaderProgressListener() {
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
			switch (uploader.getUploadState()) {
				case INITIATION_STARTED:
					update("Upload Initiated", fileSize, uploader.getNumBytesUploaded());
					break;
				case INITIATION_COMPLETE:
					update("Starting Upload", fileSize, uploader.getNumBytesUploaded());
					break;
				case MEDIA_IN_PROGRESS:
					update("Uploading", fileSize, uploader.getNumBytesUploaded());
					break;
				case MEDIA_COMPLETE:
					update("Upload Complete", fileSize, uploader.getNumBytesUploaded());
					break;
				case NOT_STARTED:
					update("Waiting", fileSize, uploader.getNumBytesUploaded());
					break;
			}
			task.updateProgress();
            }
        };
    }
	/**
	 * For example, 5,000,000 bytes uploaded of 20,000,000 gives 0.25 × 1000 = 250. A zero total
	 * with zero bytes divides to NaN, which the int cast turns into 0.
	 */
	private void update(String title, long total, long qty) {
		progressState = title;
		progress = (int) ((qty / (double) total) * MAX_PROGRESS);
	}
}
