/*
 * Searches tweets for the query passed in the arguments under SEARCH and lists them with avatar,
 * name, linkified text and date. getTweets runs the search on a background thread with
 * application-only OAuth2. It then hands the result to the UI thread, which swaps the tweets list,
 * refreshes the adapter and toggles the spinner and empty view. The fetching flag is shared
 * between that thread and setMenuVisibility, which hides a leftover spinner when the page becomes
 * visible and no fetch is running. The refresh menu item starts another fetch.
 */
package com.selriria.library.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.DrawableManager;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFragment extends SherlockFragment {
	
	public static final String SEARCH = "SEARCH";
	public static final String COLOR = "COLOR";
	public static final String ALPHA = "ALPHA";
	
	private static final String TAG = TwitterFragment.class.toString() + ": ";
	private static final String NO_TWEETS = "No recent tweets.";
	
	/**
	 * Replaced as a whole, never mutated: the UI-thread runnable assigns the newly fetched list,
	 * and the adapter reads whichever list was published last.
	 */
	private List<twitter4j.Status> tweets = new ArrayList<twitter4j.Status>();
	private String search;
	private boolean fetching = false;

	/**
	 * Every method reads the tweets field directly, so notifyDataSetChanged after the field is
	 * replaced redraws the new rows. getItemId returns 0 for every row, so ids can't tell rows
	 * apart.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return tweets.size();
		}

		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = View.inflate(getActivity(), R.layout.tweet, null);
			
			twitter4j.Status tweet = tweets.get(position);
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			
			DrawableManager dm =
					((AppOrderApplication) getActivity().getApplication()).getDrawableManager();
			
			// Avatar loading is handed to the application-wide DrawableManager along with the
			// row's ImageView.
			dm.fetchDrawableOnThread(tweet.getUser().getProfileImageURL(),
                    iv, false);
			
			TextView tv = (TextView) v.findViewById(R.id.name);
			
			tv.setText(tweet.getUser().getName());
			
			TextView text = (TextView) v.findViewById(R.id.text);
			
			text.setText(tweet.getText());
			
			Linkify.addLinks(text, Linkify.ALL);
			
			TextView date = (TextView) v.findViewById(R.id.date);
			
			date.setText(tweet.getCreatedAt().toString());
			
			return v;
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.tweets, container, false);
		// The fragment must be created with an arguments bundle holding SEARCH; getArguments() is
		// used here with no fallback.
		search = getArguments().getString(SEARCH);
		
	    
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
		// Without this, onOptionsItemSelected would never receive the refresh item.
		setHasOptionsMenu(true);
		
	    
	    getTweets(view);
	    
	    return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.refresh) {
            getTweets(getView());
            result = true;
        }
        return result;
    }
	
	private void getTweets(final View view) {
		
		// Set before the thread starts so setMenuVisibility leaves the spinner up while the search
		// runs. The worker thread clears it in finally.
		fetching = true;
		
		view.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		
		Thread t = new Thread() {
			// Starts as the current list, so after a failed search the UI step republishes the old
			// tweets unchanged instead of clearing them.
			List<twitter4j.Status> found = tweets;
	        public void run() {
	    		try {
	    			// Application-only authentication
	    			ConfigurationBuilder builder = new ConfigurationBuilder();
	    		    builder.setUseSSL(true);
	    		    builder.setApplicationOnlyAuthEnabled(true);
	    		    TwitterFactory tf =
	    		        new TwitterFactory(builder.build());
	    		    Twitter twitter = tf.getInstance();
	    		    twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
	    		    // The bearer token has to be fetched before search, because the configuration
	    		    // enables application-only auth.
	    		    twitter.getOAuth2Token();
	    		    
	    		    String s = String.format(search);
	    			Query query = new Query(s);
	    			QueryResult result = twitter.search(query);
	    			found = result.getTweets();
	    		
	    	} catch (Exception e) {
	            Log.e("",TAG + e.toString());
	            // Returning here still runs finally, so errors also hide the spinner and redraw
	            // with the previous list.
	            return;
	        }
	    	
	    	finally {
	    		fetching = false;

	    		// Skips the UI update if the fragment was detached during the search, since
	    		// getActivity() then returns null.
	    		if (getActivity() != null) {
		    		getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Assigned on the UI thread, so the adapter never sees the list change
							// between its own calls.
							tweets = found;
							adapter.notifyDataSetChanged();
		    				view.findViewById(R.id.spinner).setVisibility(View.GONE);
		    				// The empty view shows for a null or zero-size result, for example a
		    				// search matching nothing.
		    				view.findViewById(R.id.emptyList).setVisibility(
		    						tweets == null || tweets.size() == 0 ? View.VISIBLE : View.GONE);
		    			}
					});
	    		}
            }
	    }
	};
	
    t.start();
	}

	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		
		// getView() is null before onCreateView and after the view is destroyed. While fetching is
		// true, the spinner stays visible.
		if (menuVisible && !fetching && getView() !=  null) {
			getView().findViewById(R.id.spinner).setVisibility(View.GONE);
		}
	}
	

}
