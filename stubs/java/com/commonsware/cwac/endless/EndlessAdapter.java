// Stand-in for cwac-endless's EndlessAdapter (not served by any registry): wraps an adapter and, while more data
// may come, adds one row at the end showing getPendingView(); when that row is shown it runs cacheInBackground()
// in an AsyncTask, then on the main thread appendCachedData() and a data-set change. Appending stops when
// cacheInBackground() returns false or throws, until restartAppending().
package com.commonsware.cwac.endless;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

public abstract class EndlessAdapter extends AdapterWrapper {
	private static final String TAG = EndlessAdapter.class.toString();

	private View pendingView = null;
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	protected abstract View getPendingView(ViewGroup parent);

	/** Runs off the main thread; returns true if there may be more data after this batch. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Runs on the main thread after cacheInBackground() succeeded. */
	protected abstract void appendCachedData();

	public void restartAppending() {
		keepOnAppending = true;
	}

	@Override
	public int getCount() {
		return keepOnAppending ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingRow(position)) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return pendingView;
		}
		return super.getView(position, convertView, parent);
	}

	private boolean isPendingRow(int position) {
		return keepOnAppending && position == super.getCount();
	}

	private class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean more = false;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				more = cacheInBackground();
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				appendCachedData();
				keepOnAppending = more;
			} else {
				Log.e(TAG, "cacheInBackground failed", e);
				keepOnAppending = false;
			}
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
