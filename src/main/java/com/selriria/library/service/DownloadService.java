/*
 * Runs a Downloader sync against the application on a Timer thread as soon as the service is
 * created and again every SYNC_INTERVAL, logging each result. Destroying the service cancels the
 * timer.
 */
package com.selriria.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Downloader;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.toString();
	/**
	 * Fifteen minutes in milliseconds, the unit Timer.schedule uses for the period.
	 */
	private static final long SYNC_INTERVAL = 15 * 60 * 1000;
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service; binding is refused.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				AppOrderApplication app = (AppOrderApplication) getApplication();
				Log.i(TAG, "sync: " + new Downloader(DownloadService.this).sync(app));
			}
		}, 0, SYNC_INTERVAL);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}
