/*
 * Declares a fragment subclass with no members of its own.
 */
package com.selriria.library.fragment;

import com.actionbarsherlock.app.SherlockFragment;

public class Filter extends SherlockFragment {
}
