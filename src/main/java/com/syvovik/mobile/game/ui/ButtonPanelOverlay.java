/*
 * Builds a row of native touch buttons from an inflated layout, lays it over the activity content
 * when shown, and reports each button's press and release to the SAMP activity as an action id
 * plus a pressed flag. A toggle button flips the `expanded` state, which hides or shows most of
 * the row, while ALT is forced visible every time. The row's position is computed only after the
 * root has been laid out, by scaling a point in 640x480 space to the root's pixel size.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

/**
 * Floating extra buttons. Fully native UI (not in the game texture).
 *
 * All coordinates are in 640x480 space, converted by the screen size.
 */
public class ButtonPanelOverlay {

    /**
     * Action ids passed as the first argument of onPanelButtonFromUi, so each button reports which
     * key it stands for.
     */
    public static final int ACTION_TAB = 1;
    public static final int ACTION_ESC = 2;
    public static final int ACTION_ALT = 3;
    public static final int ACTION_H = 4;
    public static final int ACTION_F = 5;
    public static final int ACTION_Y = 6;
    public static final int ACTION_N = 7;
    public static final int ACTION_G = 8;
    public static final int ACTION_2 = 9;
    public static final int ACTION_HUD = 12;

    // Panel location (640x480 space)
    private static final float BASE_X = 5f;
    /**
     * Example: with a root 960 px tall, the top margin is 960 / 480 * 150 = 300 px.
     */
    private static final float BASE_Y = 150f;
    private static final float BASE_W = 640f;
    private static final float BASE_H = 480f;

    private final Activity activity;
    private final FrameLayout root;
    private final HorizontalScrollView scroll;

    private final TextView btnToggle;
    private final TextView btnTab;
    private final TextView btnEsc;
    private final TextView btnAlt;
    private final TextView btnH;
    private final TextView btnF;
    private final TextView btnY;
    private final TextView btnN;
    private final TextView btnG;
    private final TextView btn2;
    private final TextView btnHud;

    /**
     * Starts false, so the constructor's call to updateButtonsVisibility collapses the row before
     * it is first shown.
     */
    private boolean expanded = false;

    public ButtonPanelOverlay(Activity activity) {
        this.activity = activity;
        // Inflated with no parent; it gets its MATCH_PARENT size from addContentView in show.
        root = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.button_panel, null);

        scroll = root.findViewById(R.id.button_panel_scroll);
        btnToggle = root.findViewById(R.id.btn_toggle);

        btnTab = root.findViewById(R.id.btn_tab);
        btnEsc = root.findViewById(R.id.btn_esc);
        btnAlt = root.findViewById(R.id.btn_alt);
        btnH = root.findViewById(R.id.btn_h);
        btnF = root.findViewById(R.id.btn_f);
        btnY = root.findViewById(R.id.btn_y);
        btnN = root.findViewById(R.id.btn_n);
        btnG = root.findViewById(R.id.btn_g);
        btn2 = root.findViewById(R.id.btn_2);
        btnHud = root.findViewById(R.id.btn_hud);

        // Each tap inverts `expanded`, sets the arrow label to match, and re-applies visibility to
        // the collapsible buttons.
        btnToggle.setOnClickListener(v -> {
            expanded = !expanded;
            btnToggle.setText(expanded ? "<<" : ">>");
            updateButtonsVisibility();
        });

        bindButton(btnTab, ACTION_TAB);
        bindButton(btnEsc, ACTION_ESC);
        bindButton(btnAlt, ACTION_ALT);
        bindButton(btnH, ACTION_H);
        bindButton(btnF, ACTION_F);
        bindButton(btnY, ACTION_Y);
        bindButton(btnN, ACTION_N);
        bindButton(btnG, ACTION_G);
        bindButton(btn2, ACTION_2);
        bindButton(btnHud, ACTION_HUD);

        // Start collapsed
        updateButtonsVisibility();

        // Hidden until show is called.
        root.setVisibility(View.GONE);
        // Do not intercept touches globally
        root.setClickable(false);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
    }

    public void show() {
        // The parent check keeps the root from being added twice, so repeated show calls only make
        // it visible again.
        if (root.getParent() == null) {
            activity.addContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        root.setVisibility(View.VISIBLE);
        // Posted because width and height are still 0 before layout, and updateLayout returns
        // without doing anything in that case.
        root.post(this::updateLayout);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    /**
     * Update the displayed label for the H button.
     */
    public void setHLabel(String label) {
        // A null label is ignored and the current text is kept.
        if (label == null) return;
        btnH.setText(label);
    }

    /**
     * Neither btnToggle nor btnTab is touched here, so they keep the visibility set in the layout.
     */
    private void updateButtonsVisibility() {
        int visibility = expanded ? View.VISIBLE : View.GONE;
        // Keep toggle always visible.
        // The rest appear/disappear.
        btnEsc.setVisibility(visibility);
        btnAlt.setVisibility(View.VISIBLE); // ALT is always visible
        btnH.setVisibility(visibility);
        btnF.setVisibility(visibility);
        btnY.setVisibility(visibility);
        btnN.setVisibility(visibility);
        btnG.setVisibility(visibility);
        btn2.setVisibility(visibility);
        btnHud.setVisibility(visibility);
    }

    private void updateLayout() {
        int w = root.getWidth();
        int h = root.getHeight();
        // Guards against running before the root has a measured size.
        if (w <= 0 || h <= 0) return;

        // Example: a root 1280 px wide gives a left margin of 1280 / 640 * 5 = 10 px.
        int leftPx = Math.round(w / BASE_W * BASE_X);
        int topPx = Math.round(h / BASE_H * BASE_Y);

        FrameLayout.LayoutParams scrollLp = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        // Top-start gravity makes both margins count from the top-left corner of the root.
        scrollLp.gravity = Gravity.TOP | Gravity.START;
        scrollLp.leftMargin = leftPx;
        scrollLp.topMargin = topPx;
        scroll.setLayoutParams(scrollLp);
    }

    private void bindButton(TextView target, int actionId) {
        target.setOnTouchListener((v, event) -> {
            // If the host is not a SAMP, the touch is not consumed and nothing is reported.
            if (!(activity instanceof SAMP)) {
                return false;
            }
            SAMP samp = (SAMP) activity;
            int action = event.getAction();
            // On ACTION_DOWN the view shows its pressed state, plays the click animation and
            // reports a press. Returning true claims the rest of the gesture for this listener.
            if (action == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Press animation
                v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_click));
                samp.onPanelButtonFromUi(actionId, true);
                return true;
            }
            // On release the action is reported as no longer pressed, and performClick fires the
            // click listener registered below.
            if (action == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                samp.onPanelButtonFromUi(actionId, false);
                v.performClick();
                return true;
            }
            // A cancelled gesture also reports a release without a click, so the action cannot
            // stay held down.
            if (action == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                samp.onPanelButtonFromUi(actionId, false);
                return true;
            }
            // Other events, such as moves, report nothing.
            return false;
        });

        // Registering a listener makes the view clickable, which gives the performClick call in
        // the touch listener something to run.
        target.setOnClickListener(v -> {
            // No-op; performClick is called from the touch listener.
        });
    }
}
