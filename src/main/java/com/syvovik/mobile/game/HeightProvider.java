/*
 * Measures how far the soft keyboard reaches into the screen and reports it to one listener. A
 * zero-width, full-height popup on a parent view is resized by the input method. On every global
 * layout, the bottom of its visible frame is subtracted from the display height and passed on with
 * the current orientation. Nothing is reported until setHeightListener is called, and init must
 * run for the popup to appear.
 */
package com.syvovik.mobile.game;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Tracks the system keyboard's height. An invisible popup, full height and 0 wide, is resized by
 * the soft input; after each layout its visible frame tells how much of the screen the keyboard
 * covers.
 */
public class HeightProvider extends PopupWindow {
	private final Activity mActivity;
	private final View mRootView;
	private HeightListener mListener;

	public HeightProvider(Activity activity) {
		super(activity);
		mActivity = activity;
		mRootView = new View(activity);
		setContentView(mRootView);
		setBackgroundDrawable(new ColorDrawable(0));
		setWidth(0);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Adjust-resize makes the popup's frame shrink above the keyboard, which is what the
		// layout callback measures.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect rect = new Rect();
			mRootView.getWindowVisibleDisplayFrame(rect);
			// Example: a 1080-pixel display with the frame ending at 780 reports 300; with no
			// keyboard the frame reaches the display edge and 0 is reported.
			int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
			if (mListener != null) {
				mListener.onHeightChanged(mActivity.getResources().getConfiguration().orientation,
						screenHeight - rect.bottom);
			}
		});
	}

	public HeightProvider setHeightListener(HeightListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Posted on the parent, so the activity's window exists when the popup is shown.
	 */
	public void init(View parent) {
		parent.post(() -> {
			if (!isShowing() && parent.getWindowToken() != null) {
				showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
			}
		});
	}

	public interface HeightListener {
		void onHeightChanged(int orientation, int height);
	}
}
