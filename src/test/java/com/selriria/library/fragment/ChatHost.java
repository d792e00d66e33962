package com.selriria.library.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.selriria.R;

/**
 * An example host of the Chat fragment, which no screen of the app hosts: the fragment fills the screen and the
 * host's refresh menu item (handled by the fragment) reloads the messages.
 */
public class ChatHost extends SherlockFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation. After the activity is recreated, the fragment manager
		// brings the Chat back, and adding another would show two.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Chat()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is inflated here, but selecting it is handled by the fragment.
		getSupportMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}
}
