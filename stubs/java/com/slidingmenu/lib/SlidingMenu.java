// Stand-in for SlidingMenu (com.slidingmenu.lib, not served by any registry): attachToActivity moves the views
// of the activity's content (android.R.id.content) into this layout and puts this layout in their place, so
// they stay in the window; setMenu inflates the menu into a panel over the content (theme background, left side, as wide as the
// screen less the behind offset), hidden until showMenu/toggle. A tap beside the open menu closes it.
// Opening and closing call the OnOpenedListener / OnClosedListener. Nothing slides; shadow, fade and touch
// mode are only kept.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
	private static final String TAG = SlidingMenu.class.toString();

	public static final int LEFT = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout above;
	private final FrameLayout behind;
	private final FrameLayout menu;
	private int mode = LEFT;
	private int touchModeAbove;
	private int shadowWidthRes;
	private int shadowDrawableRes;
	private float fadeDegree;
	private boolean menuShowing = false;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		behind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		menu = new FrameLayout(context);
		menu.setClickable(true);
		TypedValue background = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
				&& background.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			menu.setBackgroundColor(background.data);
		}
		behind.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only kept: the menu always opens on the left, while the real SlidingMenu can also put it on
	 * the right.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
		params.rightMargin = getResources().getDimensionPixelSize(resId);
		menu.setLayoutParams(params);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/** Only the content (not the whole window) slides here, whatever slideStyle says. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Log.d(TAG, "attached to " + activity.getClass().getSimpleName() + ", style " + slideStyle);
	}

	public void setMenu(int layoutRes) {
		menu.removeAllViews();
		menu.addView(LayoutInflater.from(getContext()).inflate(layoutRes, menu, false));
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (!menuShowing) {
			menuShowing = true;
			behind.setVisibility(View.VISIBLE);
			if (onOpenedListener != null) {
				onOpenedListener.onOpened();
			}
		}
	}

	public void showContent() {
		if (menuShowing) {
			menuShowing = false;
			behind.setVisibility(View.GONE);
			if (onClosedListener != null) {
				onClosedListener.onClosed();
			}
		}
	}
}
