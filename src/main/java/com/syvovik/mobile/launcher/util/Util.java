/*
 * Shows or hides a view at once, optionally with a fade animation loaded from resources.
 */
package com.syvovik.mobile.launcher.util;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.syvovik.mobile.R;

public class Util {
    public static void ShowLayout(View view, boolean animate) {
        // The view is made visible before the animation starts, so the fade-in is drawn.
        view.setVisibility(View.VISIBLE);
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.button_show_alpha));
        }
    }

    /**
     * The view is GONE at once; a running fade-out is still drawn until it ends.
     */
    public static void HideLayout(View view, boolean animate) {
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.button_hide_alpha));
        }
        view.setVisibility(View.GONE);
    }
}
