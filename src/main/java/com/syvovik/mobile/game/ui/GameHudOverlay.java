/*
 * Builds a heads-up overlay from the hud layout and keeps it hidden and non-interactive until show
 * attaches it full-screen to the activity's content. Its one working control is a first-person
 * button whose position and size are stored in a fixed 640 by 360 reference space and scaled to
 * the overlay's real pixel size. setFirstPersonButtonLayout clamps and stores reference values.
 * applyFirstPersonButtonLayout is posted to run after layout and turns those values into a size
 * and top-left margins. A click plays a press animation and forwards the toggle to the activity
 * when it is a SAMP instance.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

public class GameHudOverlay {
    /**
     * Reference space for the stored button geometry; a value is mapped to pixels by multiplying
     * by root width / 640 or root height / 360.
     */
    private static final float REFERENCE_WIDTH = 640f;
    private static final float REFERENCE_HEIGHT = 360f;

    private final Activity activity;
    private final ConstraintLayout root;
    private final View firstPersonButton;

    /**
     * Default geometry in reference units, used until setFirstPersonButtonLayout is called; with
     * it the button spans 528..576 horizontally and 84..132 vertically.
     */
    private float firstPersonX = 528f;
    private float firstPersonY = 84f;
    private float firstPersonWidth = 48f;
    private float firstPersonHeight = 48f;

    public GameHudOverlay(Activity activity) {
        this.activity = activity;
        this.root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.hud, null);
        this.firstPersonButton = root.findViewById(R.id.firstperson_btn);

        // The layout may lack the button id, so every later use of firstPersonButton checks for
        // null.
        if (firstPersonButton != null) {
            firstPersonButton.setOnClickListener(view -> {
                view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_click));
                if (activity instanceof SAMP) {
                    ((SAMP) activity).onFirstPersonToggleFromUi();
                }
            });
        }

        // The full-screen root neither claims clicks nor takes focus, so touches outside the
        // button are not consumed by the overlay itself.
        root.setClickable(false);
        root.setFocusable(false);
        root.setVisibility(View.GONE);
    }

    public void setLogoVisible(boolean visible) {
    }

    public void update(int health, int armor, int weaponId, int ammo, int ammoInClip,
                       int playerId, int money, int wantedLevel, String playerName) {
    }

    public void show() {
        // The root is added only once; a second add would fail because the view already has a
        // parent, so later calls just change visibility.
        if (root.getParent() == null) {
            activity.addContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.setVisibility(View.VISIBLE);
        // Posted so it runs after the root has been measured; before that its size is zero and the
        // apply step returns early.
        root.post(this::applyFirstPersonButtonLayout);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void setFirstPersonButtonVisible(boolean visible) {
        if (firstPersonButton != null) {
            firstPersonButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Size is clamped to 24..160 first because the position bounds depend on it; e.g. x=700,
     * width=200 gives width 160 and x 480 (640 - 160).
     */
    public void setFirstPersonButtonLayout(float x, float y, float width, float height) {
        firstPersonWidth = clamp(width, 24f, 160f);
        firstPersonHeight = clamp(height, 24f, 160f);
        firstPersonX = clamp(x, 0f, REFERENCE_WIDTH - firstPersonWidth);
        firstPersonY = clamp(y, 0f, REFERENCE_HEIGHT - firstPersonHeight);
        root.post(this::applyFirstPersonButtonLayout);
    }

    private void applyFirstPersonButtonLayout() {
        // Does nothing until the root has a nonzero size; show posts the same step again once the
        // overlay is attached.
        if (firstPersonButton == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }

        // Each axis has its own scale, so the button stretches with the aspect ratio; on 1920x1080
        // both are 3 and the default 48x48 at (528, 84) becomes 144x144 with margins 1584 and 252.
        float scaleX = root.getWidth() / REFERENCE_WIDTH;
        float scaleY = root.getHeight() / REFERENCE_HEIGHT;
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) firstPersonButton.getLayoutParams();

        // At least one pixel, since a size of 0 means match-constraint in ConstraintLayout.
        params.width = Math.max(1, Math.round(firstPersonWidth * scaleX));
        params.height = Math.max(1, Math.round(firstPersonHeight * scaleY));
        // Clears start, end, right and bottom constraints and pins only to the parent's left and
        // top, so the margins act as absolute offsets from the top-left corner whatever the layout
        // file declared.
        params.startToStart = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.leftMargin = Math.round(firstPersonX * scaleX);
        params.topMargin = Math.round(firstPersonY * scaleY);
        firstPersonButton.setLayoutParams(params);
    }

    /**
     * If max is below min, min wins; the bounds used above always keep max at or above min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
