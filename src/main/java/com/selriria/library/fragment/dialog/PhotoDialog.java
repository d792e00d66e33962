/*
 * Offers two actions for a photo URL: save it into an app-named album under the external Pictures
 * directory, or save it and then open a share chooser. The URL and a subject line are kept in the
 * arguments Bundle and reread in onCreateDialog. Picking a list item starts a SaveTask or a
 * ShareTask off the UI thread. SaveTask streams the image to a JPEG named from the current time
 * and returns 1 or 0. ShareTask reuses that download and, on success, builds an ACTION_SEND intent
 * pointing at the saved file, with a subject and promotional text.
 */
package com.selriria.library.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.selriria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class PhotoDialog extends DialogFragment {
	private static final String TAG = PhotoDialog.class.toString();

	private String url_s;
	private String subject;

	public PhotoDialog() {
	}

	public PhotoDialog(String url, String subject) {
		this.url_s = url;
        this.subject = subject;
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("subject", subject);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reread from the arguments because constructor fields do not survive re-creation through
		// the no-arg constructor.
		url_s = getArguments().getString("url");
		subject = getArguments().getString("subject");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.select_dialog_item);
		arrayAdapter.add("Save to your gallery");
		arrayAdapter.add("Share via email, text etc.");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Photo")
				.setCancelable(false)
				.setAdapter(arrayAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								// A malformed URL is only printed; no task starts and the user
								// sees no message.
								try {
                                    switch (which) {
                                        // Positions 0 and 1 match the order of the two add calls
                                        // above.
                                        case 0:
                                            new SaveTask(getActivity()).execute(new URL(url_s));
                                            break;
                                        case 1:
                                            new ShareTask(getActivity()).execute(new URL(url_s));
                                            break;
                                    }
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}});

		// The handler is empty; the dialog closes on the button press alone.
		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel
					}
				});

		return builder.create();
	}

	/**
	 * Returns 1 on success and 0 on any exception. The file field set in doInBackground is read by
	 * ShareTask's onPostExecute, which runs after doInBackground completes.
	 */
	private class SaveTask extends AsyncTask<URL, Integer, Long> {
		Activity activity;
		int type;
		File file;

		public SaveTask(Activity activity) {
			this.activity = activity;
			this.type = type;
		}

		@Override
		protected Long doInBackground(URL... urls) {
			InputStream input = null;
			try {
				URL url = urls[0];
				input = url.openStream();
				// Relative album path, a separator followed by the Pictures directory name and the
				// app name, appended to the external storage root below.
				String album = File.separator + Environment.DIRECTORY_PICTURES + File.separator + activity.getString(R.string.app_name);
				
				File direct = new File(Environment.getExternalStorageDirectory() + album);

				if (!direct.exists()) {
					direct.mkdirs();
				}

				// The file name is the current time in milliseconds, so each save creates a new
				// file.
				file = new File(direct, (new Date()).getTime() + ".jpg");
				Log.i(TAG, file.toString());
				OutputStream output = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// read returns -1 at end of stream, which ends the loop; a read of zero bytes
					// writes nothing.
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}
				} finally {
					output.close();
					
					// Because it sits in the finally block, this broadcast goes out after the
					// output is closed, even when copying failed.
					activity.sendBroadcast(new Intent(
							  Intent.ACTION_MEDIA_MOUNTED,
							  Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The outer finally still runs after this return and closes the input stream.
				return 0L;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return 1L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread; a 0 result shows the failure toast, otherwise the album name is
		 * reported.
		 */
		protected void onPostExecute(Long result) {
			if (result == 0L) {
				Toast.makeText(activity, "Could not save the photo.", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(activity,
					String.format("Saved to gallery album %s", activity.getString(R.string.app_name)),
					Toast.LENGTH_SHORT).show();
		}
	}

	private class ShareTask extends SaveTask {
		public ShareTask(Activity activity) {
			super(activity);
		}

		protected void onPostExecute(Long result) {
			// On failure, the parent's failure toast is shown and no share intent is built.
			if (result == 0L) {
				super.onPostExecute(result);
				return;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// Clears the chosen share target from this app's task when the task is reset.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			shareIntent.setType("image/*");
			String subject = String.format("%s %s Photo", activity.getString(R.string.app_name), PhotoDialog.this.subject);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// The plain "subject" key and the "sms_body" key below duplicate the standard extras
			// for receiving apps that read those keys instead.
			shareIntent.putExtra("subject", subject);
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(this.file));

			StringBuilder sb = new StringBuilder();

			// An empty app_store resource gives text with only the Android store link; otherwise
			// the text names both stores, with the iPhone link built from that resource.
			if (activity.getString(R.string.app_store).equals("")) {
				sb.append(String.format(
						"%s is available for Android:\r\n\r\n", activity.getString(R.string.app_name)));
				sb.append(String
						.format("https://play.google.com/store/apps/details?id=%s\r\n\r\n",
								activity.getPackageName()));
		    }
			else {
				sb.append(String
						.format("%s is available for both iPhone and Android.\r\n\r\n",
								activity.getString(R.string.app_name)));
				sb.append(String
						.format("Android: https://play.google.com/store/apps/details?id=%s\r\n\r\n",
								activity.getPackageName()));
				sb.append(String.format(
						"iPhone: https://itunes.apple.com/us/app/%s",
						activity.getString(R.string.app_store)));
			}

			String message = sb.toString();
			shareIntent
					.putExtra(android.content.Intent.EXTRA_TEXT, message);
			shareIntent.putExtra("sms_body", message);
			activity.startActivity(Intent.createChooser(shareIntent,
					"How do you want to share?"));
		}
	}

	/**
	 * Alternative save path through the system DownloadManager into a public external directory
	 * named after the app, allowing Wi-Fi or mobile data but not roaming; the file keeps the URL's
	 * last path segment as its name.
	 */
	private void save_() {
		String album = File.separator + getString(R.string.app_name);
	
		File direct = new File(Environment.getExternalStorageDirectory()
				+ album);

		if (!direct.exists()) {
			direct.mkdirs();
		}

		DownloadManager mgr = (DownloadManager) getActivity()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		
		Uri downloadUri = Uri.parse(url_s);
		DownloadManager.Request request = new DownloadManager.Request(
				downloadUri);

		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE)
				.setAllowedOverRoaming(false).setDestinationInExternalPublicDir(
						album, downloadUri.getLastPathSegment());
		mgr.enqueue(request);
		
		Toast.makeText(getActivity(),
				String.format("Saving to gallery album %s", getString(R.string.app_name)),
				Toast.LENGTH_SHORT).show();
	}
}
