/*
 * Implemented by a host that hands the current Users object to whoever asks.
 */
package com.selriria.library.fragment.interfaces;

import com.selriria.library.domain.Users;

public interface UsersProvider {
	Users getUsers();
}
