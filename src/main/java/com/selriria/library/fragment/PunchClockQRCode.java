/*
 * Identifies a single user by scanning a code with the ZXing IntentIntegrator. The scan result
 * arrives in onActivityResult and is matched by id against the cached users from the activity's
 * UsersProvider. onResume then shows that user's details and preselects the spinners from the
 * user's last status, job and task. button2 always starts a new scan; it reads "Cancel" while a
 * user is held and "Scan" otherwise, and the punch button is shown only while a user is held. A
 * punch updates both the user and the application's startup data, then uploads one punch's XML,
 * after which proceed starts the next scan.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;
import com.selriria.library.fragment.interfaces.UsersProvider;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class PunchClockQRCode extends PunchClockSelf
{
	private static final String TAG = PunchClockQRCode.class.toString();
	/**
	 * The matched user from the last scan. It is null before any scan, after an empty or cancelled
	 * scan, and when the scanned id matches no user.
	 */
	private User					user	= null;
	/**
	 * Cached in onCreate and replaced on each refresh broadcast. While it is null, scan() shows a
	 * toast instead of launching the scanner.
	 */
	private Users users;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		ret.findViewById(R.id.user).setVisibility(View.VISIBLE);
		Button b = (Button) ret.findViewById(R.id.button2);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scan();
			}
		});
		updateDetails(ret, "", "", "", "");
		modifyButtons(ret);
		return ret;
	}

	private void modifyButtons(View view)
	{
		boolean gotUser = user != null;
		Button cancelBut = (Button) view.findViewById(R.id.button2);
		Button punchBut = (Button) view.findViewById(R.id.punchButton);
		if(gotUser)
		{
			cancelBut.setText("Cancel");
			punchBut.setVisibility(View.VISIBLE);
		} else
		{
			cancelBut.setText("Scan");
			punchBut.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		getActivity().registerReceiver(mRefreshCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_USER_REFRESH_COMPLETE"));
		users = ((UsersProvider) getActivity()).getUsers();
		// A scan starts automatically only on first creation, when no saved state exists, and only
		// once users are available.
		if(bundle == null && users != null)
			scan();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(mRefreshCompleteReceiver);
	}

	private void scan()
	{
		if(users == null)
		{
			Toast.makeText(getActivity(), "No internet connectivity.", Toast.LENGTH_SHORT).show();
		} else
		{
			if(getView() != null)
				updateDetails(getView().findViewById(R.id.user), "", "", "", "");
			IntentIntegrator integrator = new IntentIntegrator(getActivity());
			integrator.initiateScan();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.i(TAG, "onActivityResult");
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// The user is reset before parsing so that a failed or cancelled scan leaves no user from
		// an earlier scan. The screen is redrawn in onResume, which runs after the return from the
		// scanner.
		user = null;
		if((scanResult == null || scanResult.getContents() == null || scanResult.getContents().trim().equals("")))
		{
			Toast.makeText(getActivity(), "No result from scan.", Toast.LENGTH_LONG).show();
		} else
		{
			// An id that matches no user gives null with no toast, so the screen shows blank
			// details and offers only "Scan".
			user = findUser(scanResult.getContents());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		modifyButtons(getView());
		View view = getView().findViewById(R.id.user);
		if(user != null)
		{
			updateDetails(view, user);
			setSelections(user.getStatusId(), user.getJobId(), user.getTaskId());
		} else
			updateDetails(view, "", "", "", "");
	}

    /**
     * A linear search for an exact, case-sensitive match on id. The scanned text is tested for
     * blankness but passed on untrimmed, and users must be non-null.
     */
    User findUser(String id)
	{
		for(User user : users.getUsers())
		{
			if(user.getId().equals(id))
				return user;
		}
		return null;
	}

	@Override
	protected void punch()
	{
		if(valid())
		{
			// The base validation runs first, and the missing-user toast appears only after it
			// passes.
			if(user == null)
				Toast.makeText(getActivity(), "No user entered.", Toast.LENGTH_SHORT).show();
			else
			{
				PunchClockStatus pcs = (PunchClockStatus) getSelection(getView(), R.id.statuses);
				AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
				StartupData sd = app.getStartupData();
				user.setStatusId(pcs.getId());
				user.setJobId(jobId);
				user.setTaskId(taskId);
				// The choice is also stored in the application's startup data, which the list
				// variant does not do.
				sd.setStatus(pcs.getId());
				sd.setJobId(jobId);
				sd.setTaskId(taskId);
				Punch punch = new Punch(user.getId(), pcs.getId(), jobId, taskId, app.getLocation());
				Log.i(TAG, punch.toXml());
				getActivity().registerReceiver(mUploadCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"));
				waitingOnUpload = app.upload(getActivity(), new UploadPunch(getActivity(), app, "userPunch/xmlCreate", punch.toXml()));
			}
		}
	}

	@Override
	protected void proceed()
	{
		scan();
	}

	protected BroadcastReceiver	mRefreshCompleteReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(Context context, Intent intent)
																{
																	// Only replaces the cache. A user already matched
																	// keeps pointing to the object from the earlier
																	// list.
																	users = ((UsersProvider) getActivity()).getUsers();
																}
															};
	
	protected void setSelections(String statusId, String jobId, String taskId)
	{
		Spinner spinner = (Spinner) getView().findViewById(R.id.statuses);
		int off = getStatusOff(statusId);
		if(off >= 0)
		{
			// preselect the first status whose on-the-clock state differs from the user's current one
			PunchClockStatus pcs = statuses.get(off);
			String s = "false";
			if(pcs.getOnTheClock() != null && pcs.getOnTheClock().equals("true"))
				s = "true";
			// For example, if the user's status has onTheClock "true", this picks the first status
			// whose value is not "true". If it is "false" or null, s is "false", so the first
			// status with "true" or a null value is picked. If every status shares s, the result
			// is -1.
			off = findFirstStatusNotOnClock(s);
		}
		spinner.setSelection(off);
		spinner = (Spinner) getView().findViewById(R.id.jobs);
		// The job and task offsets are -1 when the id is absent or the list is null.
		spinner.setSelection(getJobOff(jobId));
		spinner = (Spinner) getView().findViewById(R.id.tasks);
		spinner.setSelection(getTaskOff(taskId));
	}

	private int findFirstStatusNotOnClock(String s)
	{
		int i = 0;
		for(PunchClockStatus pcs : statuses)
		{
			if(!s.equals(pcs.getOnTheClock()))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Unlike the job and task lookups, this one does not skip entries with a null id, and it
	 * returns -1 when no status matches.
	 */
	protected int getStatusOff(String id)
	{
		int i = 0;
		for(PunchClockStatus pcs : statuses)
		{
			if(pcs.getId().equals(id))
				return i;
			i++;
		}
		return -1;
	}
	
	protected int getJobOff(String id)
	{
		if(jobs != null)
		{
			int i = 0;
			for(Report job : jobs)
			{
				if(job.getId() != null && job.getId().equals(id))
					return i;
				i++;
			}
		}
		return -1;
	}
	
	protected int getTaskOff(String id)
	{
		if(filteredTasks != null)
		{
			int i = 0;
			for(Report task : filteredTasks)
			{
				if(task.getId() != null && task.getId().equals(id))
					return i;
				i++;
			}
		}
		return -1;
	}
	
}
