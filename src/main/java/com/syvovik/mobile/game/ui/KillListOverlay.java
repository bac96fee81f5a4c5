/*
 * Shows a kill feed as a vertical stack of rows in the top-right corner of the activity, added to
 * the content view on the first entry. Each addEntry builds one row of killer name, weapon icon
 * and victim name and appends it at the bottom. It then trims the oldest rows beyond five and
 * schedules that row's own removal after twelve seconds. Rows exist only as child views of the
 * root; no separate list is kept.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.mobile.R;

public class KillListOverlay {
	private static final int MAX_ROWS = 5;
	private static final long ROW_LIFETIME_MS = 12000;

	private final Activity activity;
	private final LinearLayout root;
	/**
	 * Set once in attachIfNeeded and never reset; clear removes only rows, so later entries reuse
	 * the attached root.
	 */
	private boolean attached = false;

	public KillListOverlay(Activity activity) {
		this.activity = activity;
		this.root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.END);
		root.setClickable(false);
		root.setFocusable(false);
	}

	/**
	 * Converts density-independent pixels to whole pixels; at density 2.0, dp(22) is 44.
	 */
	private int dp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
	}

	private void attachIfNeeded() {
		if (attached) {
			return;
		}

		attached = true;
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.END);
		// The feed sits 140dp below the top and 10dp from the right edge of the content area.
		params.topMargin = dp(140);
		params.rightMargin = dp(10);
		activity.addContentView(root, params);
	}

	public void addEntry(String killerName, int killerColor, String victimName, int victimColor, int reason) {
		attachIfNeeded();

		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

		// A null or empty killer name counts as a death without a killer: no killer text is added
		// and the skull icon is always used.
		final boolean suicide = killerName == null || killerName.isEmpty();
		if (!suicide) {
			row.addView(makeName(killerName, killerColor));
		}

		// Weapon icon by id, falling back to a skull when missing or without a killer
		final int icon = suicide ? 0 : activity.getResources().getIdentifier("weapon_" + reason, "drawable", activity.getPackageName());
		// getIdentifier returns 0 when no drawable named weapon_<reason> exists; e.g. reason 24
		// looks up weapon_24 and falls back to the skull if absent.
		final int iconRes = icon == 0 ? R.drawable.kill_skull : icon;
		final ImageView iconView = new ImageView(activity);
		iconView.setImageResource(iconRes);
		final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(22), dp(22));
		iconParams.leftMargin = dp(6);
		iconParams.rightMargin = dp(6);
		iconView.setLayoutParams(iconParams);
		row.addView(iconView);

		// A missing victim name leaves the row without victim text, so a row can hold only the
		// icon.
		if (victimName != null && !victimName.isEmpty()) {
			row.addView(makeName(victimName, victimColor));
		}

		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = dp(2);
		root.addView(row, rowParams);

		// Rows are appended at the end, so index 0 is always the oldest; a sixth entry removes the
		// first.
		while (root.getChildCount() > MAX_ROWS) {
			root.removeViewAt(0);
		}

		root.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The row may already be gone through trimming or clear; the callback still fires
				// and then does nothing.
				if (row.getParent() == root) {
					root.removeView(row);
				}
			}
		}, ROW_LIFETIME_MS);
	}

	public void clear() {
		root.removeAllViews();
	}

	private TextView makeName(String name, int color) {
		final TextView text = new TextView(activity);
		text.setText(name);
		text.setTextColor(color);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		text.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		return text;
	}
}
