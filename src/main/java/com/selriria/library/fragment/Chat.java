/*
 * Shows a chat thread as a scrolling list and lets the user post to it. GetChatTask fetches the
 * current user's messages from the server as a JSON array, swaps it into chatMessages and
 * refreshes ChatArrayAdapter, which reads that shared array directly and lays out each bubble.
 * SendChatMessageTask copies the report and task type from a loaded message, builds task XML,
 * uploads it and then triggers another fetch. Fetches also run on resume, on the refresh menu item
 * and on a broadcast that is registered in onResume and unregistered in onPause;
 * getChatTaskRunning keeps them from overlapping.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends SherlockFragment {

	private static final String TAG = Chat.class.toString();
	
	private ChatArrayAdapter chatArrayAdapter;
	private ListView listView;
	/**
	 * Set when a fetch starts and cleared in GetChatTask.onPostExecute, so requests that arrive
	 * meanwhile are dropped rather than queued.
	 */
	private boolean getChatTaskRunning = false;
	private boolean side = false;
	JSONArray chatMessages = new JSONArray();
	Intent intent;
	
	private boolean mReceiversRegistered = false;
	/**
	 * Registered only between onResume and onPause, so the fragment's view exists whenever a
	 * broadcast reaches it.
	 */
	private final BroadcastReceiver mIntentReceiver =
			new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "new chat!!");
			executeGetChatTask(getView());
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.chat, container, false);
		Button buttonSend = (Button) ret.findViewById(R.id.buttonSend);

		listView = (ListView) ret.findViewById(R.id.listView1);

		chatArrayAdapter = new ChatArrayAdapter(getActivity().getApplicationContext(), R.layout.chat_message);
		listView.setAdapter(chatArrayAdapter);
		// Always-scroll transcript mode keeps the list scrolled to the newest row whenever the
		// data changes.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		setHasOptionsMenu(true);

		EditText chatText = (EditText) ret.findViewById(R.id.chatText);
		chatText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter sends, so one press sends once. Returning true
				// consumes the key instead of passing it on to the text field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					sendChatMessage();
					return true;
				}
				return false;
			}
		});

		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendChatMessage();
			}
		});

		return ret;
	}

	private void sendChatMessage() {

		String msg = ((EditText) getView().findViewById(R.id.chatText)).getText().toString();
		// Blank or whitespace-only input is ignored. The spinner shown here is hidden by the fetch
		// that SendChatMessageTask starts when it finishes.
		if (msg!=null && !msg.trim().equals("")) {
			getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			new SendChatMessageTask().execute();
		}
	}

	private void executeGetChatTask(View view)
	{
		if (!getChatTaskRunning)
		{
			getChatTaskRunning = true;
			view.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			new GetChatTask().execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		int i = item.getItemId();
		if (i == R.id.refresh) {
			executeGetChatTask(getView());
			ret = true;
		} 

		return ret;
	};


	private class GetChatTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as the current messages, so a failed read or an unparseable response leaves the
		 * list unchanged instead of emptying it.
		 */
		JSONArray loaded = chatMessages;

		@Override
		protected Void doInBackground(Void... nothing) {
			AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
			// The app_order_url resource is joined to ws/chatMessages with no separator, and the
			// current user's id is passed as the id parameter.
			String url  = String.format("%sws/chatMessages?id=%s", getString(R.string.app_order_url), app.getStartupData().getUser());
			Log.i(TAG, url);
			String s = Utilities.readUrl(url);
			if (s == null) {
				return null;
			}
			Log.i(TAG, s);

			try {
				loaded = new JSONArray(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {}

		@Override
		protected void onPostExecute(Void result) {
			// The data swap and flag reset come before the view check, so the state stays
			// consistent even if the view was destroyed while loading.
			chatMessages = loaded;
			chatArrayAdapter.notifyDataSetChanged();
			getChatTaskRunning = false;
			if (getView() == null) {
				return;
			}
			getView().findViewById(R.id.spinner).setVisibility(View.GONE);
			// The form is shown only when messages exist, and the empty view only when none do.
			getView().findViewById(R.id.form).setVisibility(chatMessages.length()>0 ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.empty).setVisibility(chatMessages.length()==0 ? View.VISIBLE : View.GONE);
			listView.setSelection( listView.getCount() - 1 );
		}
	}

	private class SendChatMessageTask extends AsyncTask<Void, Void, Void> {
		boolean sent = false;

		@Override
		protected Void doInBackground(Void... nothing) {
			AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
	    		// Position count-1 maps back to element 0 of the loaded array because getItem
	    		// reverses indexes. That element's report and task type ids are reused for the new
	    		// message, so sending needs at least one loaded message.
	    		JSONObject item = chatArrayAdapter.getItem(listView.getCount()-1);
	    		String msg = ((EditText) getView().findViewById(R.id.chatText)).getText().toString();
	    		try {
	    			String reportId = item.getJSONObject("report").getString("id");
	    			String taskTypeId = item.getJSONObject("name").getString("id");
	    			// The current time fills both date arguments, and the text in the input field
	    			// becomes the note.
	    			String date = Utilities.SDF.format(Calendar.getInstance().getTime());
					String url = String.format("%s%s", getActivity().getString(R.string.app_order_url), "task/xmlAdd");
					String xml = Utilities.makeTaskXml(
							reportId, 
							null, 
							taskTypeId, 
							app.getStartupData().getUser(), 
							null, 
							null, 
							date, 
							true, 
							date, 
							msg, 
							0, 
							0L, 
							false, 
							false);
					// The XML is first written to a local file, and that file is uploaded. The
					// file is deleted only after a non-null response, so a failed upload leaves it
					// on disk.
					String filename = Uploader.saveXml(getActivity(), xml, ".report.xml", null);
					String response = Uploader.multiPartUpload(getActivity(), filename, url, null); 
					if (response != null)
					{
						sent = true;
						if ( !getActivity().getFileStreamPath(filename).delete())
						{
							Log.e(TAG, "Could not delete "+filename);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {}

		@Override
		protected void onPostExecute(Void result) {
			if (getView() == null) {
				return;
			}
			if (sent) {
				((EditText) getView().findViewById(R.id.chatText)).setText("");
			}
			// Refetches whether or not the send worked, which also hides the spinner shown by
			// sendChatMessage.
			executeGetChatTask(getView());
		}
	}

	public class ChatArrayAdapter extends ArrayAdapter {


		private LinearLayout singleMessageContainer;

		public ChatArrayAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Count and items come from the fragment's chatMessages rather than the adapter's own
		 * storage. Replacing that array and calling notifyDataSetChanged is therefore how the list
		 * refreshes.
		 */
		@Override
		public int getCount() {
			return chatMessages.length();
		}

		/**
		 * Messages are shown in reverse order of the loaded array.
		 */
		@Override
		public JSONObject getItem(int index) {
			JSONObject ret = null;
			try {
				// Reverses the index: with 5 messages, position 0 reads element 4 and position 4
				// reads element 0. An out-of-range index raises JSONException, which is caught,
				// and null is returned.
				ret = chatMessages.getJSONObject(getCount()-1 - index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;        
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses the recycled row when the list supplies one and inflates a new one otherwise.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.chat_message, parent, false);
			}
			singleMessageContainer = (LinearLayout) row.findViewById(R.id.singleMessageContainer);
			JSONObject chatMessageObj = getItem(position);
			TextView chatText = (TextView) row.findViewById(R.id.singleMessage);
			TextView dateText = (TextView) row.findViewById(R.id.date);
			View chatBubble = row.findViewById(R.id.singleMessageBubble);
			
			String userId = null;
			String date_s=null;
			
			// Reads note, assignedDate and assignedBy.id in that order. A missing key stops the
			// reading there, and the later values stay null.
			try {
				chatText.setText(chatMessageObj.getString("note"));
				date_s = chatMessageObj.getString("assignedDate");
				userId = chatMessageObj.getJSONObject("assignedBy").getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Date date = date_s == null ? null : parseUtcDate(date_s);
			if (date != null)
			{
				dateText.setText(Utilities.SDF6.format(date));
			}
			
			
			AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
			// Messages sent by the current user get bubble_a on the right; all others get bubble_b
			// on the left.
			boolean me = app.getStartupData().getUser().equals(userId);
			chatBubble.setBackgroundResource(me ? R.drawable.bubble_a : R.drawable.bubble_b);
			singleMessageContainer.setGravity(me ? Gravity.RIGHT : Gravity.LEFT);

			return row;
		}
		
		private Date parseUtcDate(String s)
		{
			// Expects a timestamp ending in a literal Z and interprets it in UTC. Text that does
			// not parse yields null, and the date view is then left unset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
			Date ret = null;
			
			try {
				ret = sdf.parse(s);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return ret;
		}

		public Bitmap decodeToBitmap(byte[] decodedByte) {
			return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		}


	}
	
	@Override
	public void onResume() {
		super.onResume();
		executeGetChatTask(getView());
		
		// The action is the package name followed by INTENT_NEW_CHAT_MESSAGE, so a sender must
		// build exactly the same string.
		String name = getActivity().getApplication().getPackageName() + "INTENT_NEW_CHAT_MESSAGE"; 
		getActivity().registerReceiver(mIntentReceiver, new IntentFilter(name));
		Log.i(TAG, "Registered for: "+name);
	}
	
	@Override
	  public void onPause() {
	    super.onPause();
	    // Pairs with the registration in onResume. Unregistering a receiver that is not registered
	    // throws, so the two calls must stay balanced.
	    getActivity().unregisterReceiver(mIntentReceiver);
	  }

}
