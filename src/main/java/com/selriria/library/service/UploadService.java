/*
 * Empties the application's upload queue on one worker thread, always taking the head item. A
 * success removes the item and may broadcast its notification, while a failure waits RETRY_DELAY
 * and then tries the same item again. When the queue is empty, the worker clears itself and stops
 * the service using the last start id.
 */
package com.selriria.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Upload;

import java.util.List;

public class UploadService extends Service {
	private static final String TAG = UploadService.class.toString();
	private static final long RETRY_DELAY = 10000;
	private Thread worker = null;
	private int lastStartId;
	private volatile boolean destroyed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// Repeated starts share the running worker; only the start id is updated.
		if (worker == null) {
			worker = new Thread() {
				@Override
				public void run() {
					drain();
				}
			};
			worker.start();
		}
		return START_NOT_STICKY;
	}

	private void drain() {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		Upload upload;
		// destroyed is checked before each item, so after onDestroy the loop ends once the current
		// upload finishes; the interrupt there cuts a retry wait short.
		while (!destroyed && (upload = next(app)) != null) {
			// Read before upload() runs, so the broadcast decision uses the flag as it stood at
			// the start of the attempt.
			boolean killed = upload.getKill();
			if (upload.upload(this)) {
				app.getUploads().getUploads().remove(upload);
				Intent intent = upload.notifyActivity();
				if (intent != null && !killed) {
					sendBroadcast(intent);
				}
			} else {
				Log.i(TAG, "upload failed, retrying in " + RETRY_DELAY + " ms");
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					Log.d(TAG, "retry wait interrupted");
				}
			}
		}
	}

	/**
	 * Clearing worker and calling stopSelf under the same lock as onStartCommand means any start
	 * that arrives afterwards sees worker as null and launches a new thread.
	 */
	private synchronized Upload next(AppOrderApplication app) {
		List<Upload> uploads = app.getUploads().getUploads();
		if (uploads.isEmpty()) {
			worker = null;
			stopSelf(lastStartId);
			return null;
		}
		return uploads.get(0);
	}

	@Override
	public synchronized void onDestroy() {
		destroyed = true;
		if (worker != null) {
			worker.interrupt();
		}
		super.onDestroy();
	}
}
