/*
 * Extends the self punch-clock screen so that several users can be punched at once. The users
 * container gets one checkbox row per user from the hosting activity's UsersProvider, and the
 * single-user view is hidden. A toggle button checks or clears every row. On punch, the checked
 * rows are mapped back to users by position, and each user gets the chosen status, job and task.
 * The punches are then joined into one XML document and passed to the application's upload. A
 * user-refresh broadcast rebuilds the rows, which leaves every row unchecked.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;
import com.selriria.library.fragment.interfaces.UsersProvider;

import java.util.ArrayList;
import java.util.List;

public class PunchClockList extends PunchClockSelf
{
	private static final String	TAG		= PunchClockList.class.toString();
	final static String			SEL_ALL	= "Select All";
	final static String			SEL_NONE = "Clear All";
	/**
	 * Holds the state the toggle last applied: true means every row was checked and the button now
	 * offers "Clear All".
	 */
	private boolean	selAll = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		ret.findViewById(R.id.users).setVisibility(View.VISIBLE);
		updateUserList(ret);
		
		Button b = (Button) ret.findViewById(R.id.button2);
		b.setVisibility(View.VISIBLE);
		setButtonText(b);
		
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Button b = (Button) v;
				// The new state comes from the current label, so the "Select All" label gives true
				// and any other text gives false. setButtonText then flips the label to offer the
				// opposite action.
				selAll = b.getText().equals(SEL_ALL);
				setButtonText(b);
				setCheckBox();
			}
		});
		ret.findViewById(R.id.user).setVisibility(View.GONE);
		return ret;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Registered here and unregistered in onDestroy. The action is the package name joined
		// directly to the suffix, with no separator, and it must match the sender's string
		// exactly.
		getActivity().registerReceiver(mRefreshCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_USER_REFRESH_COMPLETE"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(mRefreshCompleteReceiver);
	}

	private void setButtonText(Button b)
	{
		if(selAll)
			b.setText(SEL_NONE);
		else
			b.setText(SEL_ALL);
	}
	
	private void setCheckBox()
	{
		// Touches only the rows now shown, and each row must have a checkbox with id checkbox.
		// Rows rebuilt later start unchecked whatever selAll holds.
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.users);
		for(int i = 0; i < ll.getChildCount(); i++)
		{
			View v = ll.getChildAt(i);
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			cb.setChecked(selAll);
		}
	}
	
	private int qtyChecked()
	{
		int ret = 0;
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.users);
		for(int i = 0; i < ll.getChildCount(); i++)
		{
			View v = ll.getChildAt(i);
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			if(cb.isChecked())
				ret++;
		}
		return ret;
	}
	
	private void updateUserList(View view)
	{
		if(view != null)
		{
			Users users = ((UsersProvider) getActivity()).getUsers();
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.users);
			// Clearing first keeps a rebuild from adding duplicate rows. With a null users list
			// the container simply stays empty.
			ll.removeAllViews();
			if(users != null)
			{
				LayoutInflater inflater = getActivity().getLayoutInflater();
				for(User user : users.getUsers())
				{
					// Rows are added in the same order as users.getUsers(), and getSelectedUsers
					// depends on that to map row index i back to user i.
					View row = inflater.inflate(R.layout.user_punch_clock_row, null);
					CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
					cb.setChecked(false);
					updateDetails(row, user);
					ll.addView(row);
				}
			}
		}
	}
	
	@Override
	protected boolean valid()
	{
		boolean ret = false;
		if(super.valid())
		{
			// The base checks run first. Only when they pass are the checked rows counted, and a
			// count of zero returns false after a toast.
			if(qtyChecked() == 0)
				Toast.makeText(getActivity(), "No users selected.", Toast.LENGTH_SHORT).show();
			else
				ret = true;
		}
		return ret;
	}
	
	@Override
	protected void punch()
	{
		if(valid())
		{
			PunchClockStatus pcs = (PunchClockStatus) getSelection(getView(), R.id.statuses);
			AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
			List<User> users = getSelectedUsers();
			List<Punch>	punches = new ArrayList<Punch>();
			for(User user : users)
			{
				user.setStatusId(pcs.getId());
				user.setJobId(jobId);
				user.setTaskId(taskId);
				// For example, three checked users give three Punch objects that differ only in
				// user id and share the status, job, task and location. Each user's in-memory
				// fields are also updated before the upload.
				punches.add(new Punch(user.getId(), pcs.getId(), jobId, taskId, app.getLocation()));
			}
			String xml = toXml(punches);
			// The completion receiver and waitingOnUpload come from the base class. The receiver
			// is registered just before the upload starts so that the completion broadcast is
			// caught.
			getActivity().registerReceiver(mUploadCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"));
			waitingOnUpload = app.upload(getActivity(), new UploadPunch(getActivity(), app, "userPunch/xmlCreate", xml));
		}
	}
	
	private String toXml(List<Punch> punches)
	{
		StringBuilder sb = new StringBuilder();
		// Wraps the punches in one root element. An empty list would give just the open and close
		// tags, but valid() blocks that case.
		sb.append("<punches>");
		for(Punch punch : punches)
			sb.append(punch.toXml());
		sb.append("</punches>");
		return sb.toString();
	}

	private List<User> getSelectedUsers()
	{
		List<User> ret = new ArrayList<User>();
		// Depends on the provider's list having the same length and order as when the rows were
		// built, because rows are matched to users by index.
		Users users = ((UsersProvider) getActivity()).getUsers();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.users);
		for(int i = 0; i < ll.getChildCount(); i++)
		{
			View v = ll.getChildAt(i);
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			if(cb.isChecked())
				ret.add(users.getUsers().get(i));
		}
		return ret;
	}
	
	@Override
	protected void proceed()
	{
        // After an upload the list is rebuilt, so every checkbox is cleared for the next batch.
        updateUserList(getView());
	}

	protected BroadcastReceiver	mRefreshCompleteReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(Context context, Intent intent)
																{
																	updateUserList(getView());
																}
															};
}
