/*
 * Gives access to an activity's DetailActivityCore, as AppOrderApplication.proceed uses through a
 * cast.
 */
package com.selriria.library.activity.detail;

import com.selriria.library.activity.common.DetailActivityCore;

public interface DetailActivityCoreHolder {
	DetailActivityCore getCore();
}
