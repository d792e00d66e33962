/*
 * Detail wrapper that only opens the Review detail activity.
 */
package com.selriria.library.detail;

import com.selriria.library.domain.DetailType;

public class Review extends Wrapper {

	public Review(DetailType detailType) {
		super(detailType);
		activityClass = com.selriria.library.activity.detail.Review.class;
	}

}
