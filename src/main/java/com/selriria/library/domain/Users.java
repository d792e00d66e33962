/*
 * Wraps a list of User objects and answers queries over it: filtering by a task type's role or by
 * the performer flag, looking up by id, and writing the list as a users XML element. getUsers
 * returns the same list object the queries read, and setUsers replaces it.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Users {
	private static final String TAG = Users.class.toString();
	List<User> users = new ArrayList<User>();

	public List<User> getUsers() {
		return users;
	}

	public List<User> getUsers(TaskType taskType)
	{
		List<User> ret = new ArrayList<User>();

		for (User user : users)
		{
			// A task type with no role accepts anyone holding ROLE_USER or ROLE_ADMIN.
			if (taskType.getRole() != null)
			{
				if (user.hasRole(taskType.getRole()))
				{
					ret.add(user);
				}
			}
			else if ( user.hasRole("ROLE_USER") || user.hasRole("ROLE_ADMIN") )
			{
				ret.add(user);
			}
		}

		return ret;
	}
	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<User> getPerformers()
	{
		List<User> ret = new ArrayList<User>();
		for (User user : users)
		{
			if (user.getPerformer())
			{
				ret.add(user);
			}
		}
		return ret;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();

		// An empty list yields an empty string rather than an empty users element.
		if (users.size() > 0) {
			sb.append("<users>");

			for (User user: users) {
				sb.append(user.toXML());
			}
			sb.append("</users>");
		}

		return sb.toString();

	}
	
	public User findUser(String id)
	{
		User ret = null;
		
		for (User user : users)
		{
			// Returns the first user whose id matches, or null when none does.
			if (user.getId().equals(id))
			{
				ret = user;
				break;
			}
		}
		
		return ret;
	}


}
