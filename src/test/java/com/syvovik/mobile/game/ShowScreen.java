/*
 * Prints what the screen shows right after launch instead of asserting anything. For each visible
 * child of the content view, it lists the texts of the visible TextViews inside it, labelled by
 * resource id or class name.
 */
package com.syvovik.mobile.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command: launches SAMP as Android would and prints each visible overlay with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
	@Test
	public void show() {
		// Frames advance only with the clock, so the 10 s loading screen is caught as it starts.
		ShadowChoreographer.setPaused(true);
		SAMP samp = Robolectric.buildActivity(SAMP.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = samp.findViewById(android.R.id.content);
		System.out.println("SAMP screen:");
		for (int i = 0; i < content.getChildCount(); i++) {
			View overlay = content.getChildAt(i);
			if (overlay.getVisibility() != View.VISIBLE) continue;
			StringBuilder texts = new StringBuilder();
			collect(overlay, texts);
			// Overlays with no visible text are left out.
			if (texts.length() > 0) System.out.println("  " + name(overlay) + ":" + texts);
		}
	}

	/**
	 * Walks depth-first, and a view that is not VISIBLE cuts off its whole subtree. Only non-empty
	 * TextViews add a bracketed text, Buttons and EditTexts included.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Uses the view's own id name. Otherwise it uses the class name, with the first child's id
	 * name added when that child has one.
	 */
	private static String name(View view) {
		if (view.getId() != View.NO_ID) return view.getResources().getResourceEntryName(view.getId());
		String layout = view.getClass().getSimpleName();
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			View child = ((ViewGroup) view).getChildAt(0);
			if (child.getId() != View.NO_ID) return layout + " with " + child.getResources().getResourceEntryName(child.getId());
		}
		return layout;
	}
}
