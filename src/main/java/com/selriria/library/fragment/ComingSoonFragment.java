/*
 * Inflates a static placeholder layout without attaching it to the container and adds no other
 * behaviour. The empty public constructor lets the system recreate the fragment.
 */
package com.selriria.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.selriria.R;

public class ComingSoonFragment extends SherlockFragment
{
	public ComingSoonFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.comming_soon, container, false);
		return ret;
	}
}
