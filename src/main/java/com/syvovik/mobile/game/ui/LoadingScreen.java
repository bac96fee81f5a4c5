/*
 * Plays a timed full-screen loading animation that lasts a fixed ten seconds, then fades out and
 * runs a callback. The duration comes from TOTAL_DURATION_MS, not from any progress report. show
 * attaches the inflated layout once, resets the views, and starts a logo pulse, a glow pulse,
 * three ring rotations, a progress bar and a status text loop together. All delayed callbacks go
 * through one main-thread Handler, so removeCallbacksAndMessages(null) in show and hide cancels
 * the status loop and the end callback together. hide stops every animator and fades the layout
 * out; the repeating pulses stop by checking visibility.
 */
package com.syvovik.mobile.game.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvovik.mobile.R;

public class LoadingScreen {
    /**
     * The progress bar runs for 600 ms less than this, so it reaches full width before the screen
     * hides.
     */
    private static final int TOTAL_DURATION_MS = 10000;
    /**
     * In ten seconds the text changes six times, at 1.5 s through 9 s; indexes run 1..5 and then
     * wrap back to 0 at 9 s.
     */
    private static final long STATUS_INTERVAL_MS = 1500L;

    private static final String[] STATUS_STEPS = new String[] {
        "Initializing multiplayer core",
        "Preparing Westbay assets",
        "Connecting to westbay.example",
        "Loading HUD and voice modules",
        "Synchronizing world data",
        "Entering the city"
    };

    /**
     * Bound to the main looper so posted callbacks run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final FrameLayout mainLayout;
    private final View logo;
    private final View logoGlow;
    private final View ringOuter;
    private final View ringInner;
    private final View spinner;
    private final View progressFill;
    private final TextView statusText;
    private final TextView percentText;

    private ValueAnimator progressAnimator;
    private ObjectAnimator outerRingAnimator;
    private ObjectAnimator innerRingAnimator;
    private ObjectAnimator spinnerAnimator;
    /**
     * Kept because the runnable reposts itself through the handler each interval.
     */
    private Runnable statusRunnable;
    private int statusIndex;

    public LoadingScreen(Activity activity) {
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        mainLayout = (FrameLayout) inflater.inflate(R.layout.loadingscreen, null);
        logo = mainLayout.findViewById(R.id.loading_logo);
        logoGlow = mainLayout.findViewById(R.id.loading_logo_glow);
        ringOuter = mainLayout.findViewById(R.id.loading_ring_outer);
        ringInner = mainLayout.findViewById(R.id.loading_ring_inner);
        spinner = mainLayout.findViewById(R.id.loading_spinner);
        progressFill = mainLayout.findViewById(R.id.loading_progress_fill);
        statusText = mainLayout.findViewById(R.id.loading_status_text);
        percentText = mainLayout.findViewById(R.id.loading_percent_text);
        mainLayout.setVisibility(View.GONE);
    }

    public void show(final Runnable onEntryDone) {
        if (mainLayout.getParent() == null) {
            activity.addContentView(mainLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Clears the end callback and status loop left by an earlier show, so a second show
        // restarts the ten-second timer instead of letting the old one hide the screen early.
        handler.removeCallbacksAndMessages(null);
        resetViews();
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(260).start();

        startLogoPulse();
        startGlowPulse();
        startRotations();
        startProgress();
        startStatusLoop();

        // If hide runs before this fires, its removeCallbacksAndMessages drops this callback, so
        // onEntryDone never runs in that case.
        handler.postDelayed(() -> {
            hide();
            if (onEntryDone != null) {
                onEntryDone.run();
            }
        }, TOTAL_DURATION_MS);
    }

    private void resetViews() {
        // Restores the start state, since an earlier run may have stopped with scales and
        // rotations mid-animation.
        statusIndex = 0;
        statusText.setText(STATUS_STEPS[0]);
        percentText.setText("0%");
        // Pivot at the left edge, so scaleX grows the bar from the left rather than from its
        // center.
        progressFill.setPivotX(0f);
        progressFill.setScaleX(0f);
        logo.setScaleX(1f);
        logo.setScaleY(1f);
        logoGlow.setScaleX(0.92f);
        logoGlow.setScaleY(0.92f);
        ringOuter.setRotation(0f);
        ringInner.setRotation(0f);
        spinner.setRotation(0f);
    }

    private void startProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(TOTAL_DURATION_MS - 600L);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            progressFill.setScaleX(value);
            // The shown percent is capped at 99, so 100% appears only when hide sets it; e.g.
            // value 0.996 rounds to 100 but shows 99.
            percentText.setText(String.format("%d%%", Math.min(99, Math.round(value * 100f))));
        });
        progressAnimator.start();
    }

    private void startStatusLoop() {
        statusRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the loop once the layout is hidden, in addition to hide removing pending
                // callbacks.
                if (mainLayout.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Wraps modulo the six steps; the first shown step is index 0 from resetViews.
                statusIndex = (statusIndex + 1) % STATUS_STEPS.length;
                statusText.animate()
                    .alpha(0f)
                    .translationY(6f)
                    .setDuration(140)
                    .withEndAction(() -> {
                        // statusIndex is read when the fade-out ends, so the text swaps only after
                        // it has faded.
                        statusText.setText(STATUS_STEPS[statusIndex]);
                        statusText.setTranslationY(-6f);
                        statusText.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(180)
                            .start();
                    })
                    .start();

                // Reposts this runnable, making a loop that runs until hidden or removed from the
                // handler.
                handler.postDelayed(this, STATUS_INTERVAL_MS);
            }
        };
        handler.postDelayed(statusRunnable, STATUS_INTERVAL_MS);
    }

    /**
     * One cycle is 760 ms up to 1.07 and 760 ms back; it restarts only while visible. Cancelling
     * the view animation in hide skips the end actions, which breaks the chain.
     */
    private void startLogoPulse() {
        logo.animate()
            .scaleX(1.07f)
            .scaleY(1.07f)
            .setDuration(760)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(() -> logo.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(760)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    if (mainLayout.getVisibility() == View.VISIBLE) {
                        startLogoPulse();
                    }
                })
                .start())
            .start();
    }

    /**
     * Cycles scale between 0.92 and 1.08 and alpha between 1 and 0.72 over 1960 ms per round trip,
     * restarting only while visible.
     */
    private void startGlowPulse() {
        logoGlow.animate()
            .scaleX(1.08f)
            .scaleY(1.08f)
            .alpha(0.72f)
            .setDuration(980)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(() -> logoGlow.animate()
                .scaleX(0.92f)
                .scaleY(0.92f)
                .alpha(1f)
                .setDuration(980)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    if (mainLayout.getVisibility() == View.VISIBLE) {
                        startGlowPulse();
                    }
                })
                .start())
            .start();
    }

    /**
     * Cancels the previous animators before replacing them, so a repeated show doesn't leave
     * infinite animators running on the same views.
     */
    private void startRotations() {
        cancelObjectAnimator(outerRingAnimator);
        cancelObjectAnimator(innerRingAnimator);
        cancelObjectAnimator(spinnerAnimator);
        outerRingAnimator = ObjectAnimator.ofFloat(ringOuter, View.ROTATION, 0f, 360f);
        outerRingAnimator.setDuration(4200L);
        outerRingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        outerRingAnimator.setInterpolator(new LinearInterpolator());
        outerRingAnimator.start();

        // Runs from 360 to 0, so the inner ring turns opposite to the outer ring and the spinner;
        // periods are 4.2 s, 5.6 s and 1.35 s.
        innerRingAnimator = ObjectAnimator.ofFloat(ringInner, View.ROTATION, 360f, 0f);
        innerRingAnimator.setDuration(5600L);
        innerRingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        innerRingAnimator.setInterpolator(new LinearInterpolator());
        innerRingAnimator.start();

        spinnerAnimator = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f);
        spinnerAnimator.setDuration(1350L);
        spinnerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        spinnerAnimator.setInterpolator(new LinearInterpolator());
        spinnerAnimator.start();
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        cancelObjectAnimator(outerRingAnimator);
        cancelObjectAnimator(innerRingAnimator);
        cancelObjectAnimator(spinnerAnimator);
        outerRingAnimator = null;
        innerRingAnimator = null;
        spinnerAnimator = null;
        // Includes statusText so a pending text swap is dropped, and mainLayout so a fade-in still
        // running is cut off.
        cancelAnimations(logo, logoGlow, ringOuter, ringInner, spinner, progressFill, statusText, mainLayout);

        // When already hidden, hide only stops animators; when visible it snaps the bar to full
        // and shows 100% before the 300 ms fade.
        if (mainLayout.getVisibility() == View.VISIBLE) {
            percentText.setText("100%");
            progressFill.setScaleX(1f);
            mainLayout.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    mainLayout.setVisibility(View.GONE);
                    // Alpha goes back to 1 after the layout is gone; show sets it to 0 again
                    // before its own fade-in.
                    mainLayout.setAlpha(1f);
                })
                .start();
        }
    }

    private void cancelAnimations(View... views) {
        for (View view : views) {
            if (view != null) {
                view.animate().cancel();
            }
        }
    }

    private void cancelObjectAnimator(ObjectAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }
}
