/*
 * Puts a circular steering wheel over an activity's content and turns a finger dragging around its
 * centre into a steering value. The outer class builds a fixed-size frame in the bottom-start
 * corner. The first show() adds that frame to the activity, and hide() hides it and releases the
 * wheel. The inner view follows one pointer, turns that pointer's angle around the centre into a
 * clamped rotation, redraws the wheel at that rotation and reports each change through Listener.
 * On release the listener gets 0 and false at once, while the drawing animates back to zero.
 */
package com.syvovik.mobile.game.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.syvovik.mobile.R;

public class SteeringWheelOverlay {
    /**
     * Receives a value in -1..1 whose sign follows the canvas rotation, so positive means
     * clockwise; it is zeroed inside the dead zone while dragging, and touching is false once the
     * wheel is released.
     */
    public interface Listener {
        void onInput(float normalizedSteer, boolean touching);
    }

    private final Activity activity;
    private final FrameLayout root;
    /**
     * Kept so that show() can pass the same size, gravity and margins to addContentView.
     */
    private final FrameLayout.LayoutParams rootParams;
    private final WheelView wheelView;

    public SteeringWheelOverlay(Activity activity, Listener listener) {
        this.activity = activity;

        root = new FrameLayout(activity);
        root.setClickable(false);
        root.setFocusable(false);
        root.setVisibility(View.GONE);

        // A 188dp square: at density 2.0 that is 376 px, with 20dp margins at the sides and top
        // and 36dp below.
        int sizePx = dpToPx(activity, 188f);
        int gapPx = dpToPx(activity, 20f);
        int bottomPx = dpToPx(activity, 36f);

        rootParams = new FrameLayout.LayoutParams(sizePx, sizePx);
        rootParams.gravity = Gravity.START | Gravity.BOTTOM;
        rootParams.setMargins(gapPx, gapPx, gapPx, bottomPx);
        root.setLayoutParams(rootParams);

        wheelView = new WheelView(activity, listener);
        root.addView(wheelView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    public void show() {
        // Adds the frame only on the first call, so later show() calls only change its visibility.
        if (root.getParent() == null) {
            activity.addContentView(root, rootParams);
        }
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
        // Sends 0 and false even when no finger was down, and animates any leftover rotation back
        // to zero while hidden.
        wheelView.releaseToCenter(true);
    }

    private static int dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 8dp at density 2.625 gives 21.
        return Math.round(dp * density);
    }

    /**
     * Draws the wheel at displayAngle and tracks touches: displayAngle is the rotation in degrees,
     * normalized is the reported value, and activePointerId is the one finger that steers.
     */
    private static final class WheelView extends View {
        private final Listener listener;
        private final Paint wheelBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint spokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Null if the resource cannot be decoded; onDraw then draws rings and spokes in its place.
         */
        private final Bitmap wheelBitmap;

        private float displayAngle = 0f;
        private float normalized = 0f;
        private boolean touching = false;
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Angle of the active pointer at the previous event, in atan2 degrees (-180..180, y down),
         * used to turn each move into a delta.
         */
        private float lastTouchAngleDeg = 0f;
        private ValueAnimator recenterAnimator;

        /**
         * Full lock is 115 degrees each way, and normalized is displayAngle / 115, or 0 inside the
         * dead zone.
         */
        private static final float MAX_ROTATION_DEG = 115f;
        private static final float DEAD_ZONE = 0.03f;
        /**
         * Caps the delta from a single event, so a jump across the centre or a skipped event
         * cannot spin the wheel far at once.
         */
        private static final float MAX_DELTA_PER_EVENT_DEG = 22f;

        WheelView(Context context, Listener listener) {
            super(context);
            this.listener = listener;
            this.wheelBitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.steering_wheel_custom);

            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(dpToPx(context, 8f));
            ringPaint.setColor(Color.argb(230, 245, 245, 245));

            ringInnerPaint.setStyle(Paint.Style.STROKE);
            ringInnerPaint.setStrokeWidth(dpToPx(context, 4f));
            ringInnerPaint.setColor(Color.argb(180, 220, 220, 220));

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.argb(70, 20, 20, 20));

            spokePaint.setStyle(Paint.Style.STROKE);
            spokePaint.setStrokeWidth(dpToPx(context, 6f));
            spokePaint.setStrokeCap(Paint.Cap.ROUND);
            spokePaint.setColor(Color.argb(240, 250, 250, 250));

            hubPaint.setStyle(Paint.Style.FILL);
            hubPaint.setColor(Color.argb(240, 235, 235, 235));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // Sizes for the drawn wheel: the ring sits at 86% of the half-size and the inner ring
            // at 58% of that, while the bitmap below uses 96%.
            float radius = Math.min(cx, cy) * 0.86f;
            float innerRadius = radius * 0.58f;

            if (wheelBitmap != null) {
                float artScale = 0.96f;
                float bitmapRadius = Math.min(cx, cy) * artScale;
                RectF dst = new RectF(
                        cx - bitmapRadius,
                        cy - bitmapRadius,
                        cx + bitmapRadius,
                        cy + bitmapRadius
                );
                canvas.save();
                // Rotating the canvas about the centre turns the artwork, and save/restore keep
                // that rotation away from later draws.
                canvas.rotate(displayAngle, cx, cy);
                canvas.drawBitmap(wheelBitmap, null, dst, wheelBitmapPaint);
                canvas.restore();
                // When the artwork is present, none of the drawn rings, spokes or hub are added.
                return;
            }

            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius, ringPaint);
            canvas.drawCircle(cx, cy, innerRadius, ringInnerPaint);

            canvas.save();
            canvas.rotate(displayAngle, cx, cy);
            float spokeLength = innerRadius * 0.95f;
            // Screen y points down, so -90 is straight up and the three spokes sit 120 degrees
            // apart.
            drawSpoke(canvas, cx, cy, spokeLength, -90f); // top
            drawSpoke(canvas, cx, cy, spokeLength, 30f);  // lower-right
            drawSpoke(canvas, cx, cy, spokeLength, 150f); // lower-left
            canvas.restore();

            // Drawn after restore, but a centred circle looks the same at any rotation.
            canvas.drawCircle(cx, cy, innerRadius * 0.32f, hubPaint);
        }

        private void drawSpoke(Canvas canvas, float cx, float cy, float length, float angleDeg) {
            double rad = Math.toRadians(angleDeg);
            float ex = cx + (float) (Math.cos(rad) * length);
            float ey = cy + (float) (Math.sin(rad) * length);
            canvas.drawLine(cx, cy, ex, ey, spokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int idx = event.getActionIndex();
                    float x = event.getX(idx);
                    float y = event.getY(idx);
                    // A second finger while one already steers, or a touch outside the control, is
                    // ignored. For ACTION_DOWN, returning false also stops the later events of
                    // that gesture, while a pointer-down is consumed.
                    if (touching || !isInsideControl(x, y)) {
                        return event.getActionMasked() != MotionEvent.ACTION_DOWN;
                    }

                    float angle = computeTouchAngleDeg(x, y);
                    // A touch too close to the centre gives no usable angle, so it is rejected the
                    // same way.
                    if (Float.isNaN(angle)) {
                        return event.getActionMasked() != MotionEvent.ACTION_DOWN;
                    }

                    activePointerId = event.getPointerId(idx);
                    lastTouchAngleDeg = angle;
                    touching = true;
                    // Cancelling the recenter leaves displayAngle where the animation stopped, so
                    // the wheel continues from its current turn, and the listener gets the current
                    // normalized value rather than zero.
                    cancelRecenter();
                    notifyInput(normalized, true);
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!touching || activePointerId == MotionEvent.INVALID_POINTER_ID) return false;
                    int idx = event.findPointerIndex(activePointerId);
                    // The steering pointer is gone from the event without an up, so the wheel is
                    // released.
                    if (idx < 0) {
                        clearTouchState();
                        releaseToCenter(true);
                        return false;
                    }

                    float angle = computeTouchAngleDeg(event.getX(idx), event.getY(idx));
                    // A move inside the minimum radius is skipped but lastTouchAngleDeg is kept,
                    // so the next move outside it is measured from the last good angle.
                    if (Float.isNaN(angle)) return true;
                    // Example: a previous angle of 170 and a new one of -170 give -340, which
                    // wraps to +20; a 90 degree jump is clamped to 22.
                    float delta = normalizeAngleDelta(angle - lastTouchAngleDeg);
                    lastTouchAngleDeg = angle;
                    updateFromAngleDelta(delta, true);
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    if (!touching) return true;
                    int upIdx = event.getActionIndex();
                    int upId = event.getPointerId(upIdx);
                    if (upId != activePointerId) return true;

                    // When the steering finger lifts, another finger inside the control takes over
                    // with a fresh reference angle, so the wheel keeps its turn instead of
                    // jumping.
                    int replacement = findReplacementPointer(event, upIdx);
                    if (replacement >= 0) {
                        float angle = computeTouchAngleDeg(event.getX(replacement), event.getY(replacement));
                        if (Float.isNaN(angle)) {
                            clearTouchState();
                            releaseToCenter(true);
                            return true;
                        }
                        activePointerId = event.getPointerId(replacement);
                        lastTouchAngleDeg = angle;
                        notifyInput(normalized, true);
                    } else {
                        clearTouchState();
                        releaseToCenter(true);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!touching) return false;
                    clearTouchState();
                    releaseToCenter(true);
                    // Only a gesture that actually steered counts as a click.
                    performClick();
                    return true;
                }
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        void releaseToCenter(boolean notify) {
            cancelRecenter();
            touching = false;
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            if (notify) {
                notifyInput(0f, false);
            }

            // Starts from the current angle, so a full 115 degree turn returns over 130 ms on a
            // decelerating curve. During this, normalized follows without the dead zone and the
            // listener is not called.
            recenterAnimator = ValueAnimator.ofFloat(displayAngle, 0f);
            recenterAnimator.setDuration(130L);
            recenterAnimator.setInterpolator(new DecelerateInterpolator());
            recenterAnimator.addUpdateListener(a -> {
                displayAngle = (float) a.getAnimatedValue();
                normalized = displayAngle / MAX_ROTATION_DEG;
                invalidate();
            });
            recenterAnimator.start();
        }

        private void clearTouchState() {
            touching = false;
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            lastTouchAngleDeg = 0f;
        }

        /**
         * Returns the first pointer index, other than the lifting one, that lies inside the
         * control, or -1 if there is none.
         */
        private int findReplacementPointer(MotionEvent event, int excludingIndex) {
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                if (i == excludingIndex) continue;
                if (isInsideControl(event.getX(i), event.getY(i))) {
                    return i;
                }
            }
            return -1;
        }

        private void cancelRecenter() {
            if (recenterAnimator != null) {
                recenterAnimator.cancel();
                recenterAnimator = null;
            }
        }

        private boolean isInsideControl(float x, float y) {
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            float dx = x - cx;
            float dy = y - cy;
            // A touch counts if it lies within 1.25 * 0.35 = 0.4375 of the smaller side from the
            // centre, about 82dp for the 188dp view.
            float r = getInputRadius() * 1.25f;
            return (dx * dx + dy * dy) <= (r * r);
        }

        private float getInputRadius() {
            return Math.min(getWidth(), getHeight()) * 0.35f;
        }

        /**
         * 0.15 of the smaller side, about 28dp at 188dp; closer in, a small finger movement swings
         * the atan2 angle a long way.
         */
        private float getMinTrackRadius() {
            return Math.min(getWidth(), getHeight()) * 0.15f;
        }

        private float computeTouchAngleDeg(float x, float y) {
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            float dx = x - cx;
            float dy = y - cy;
            float minR = getMinTrackRadius();
            // NaN marks the centre region, and every caller checks for it with Float.isNaN.
            if ((dx * dx + dy * dy) < (minR * minR)) {
                return Float.NaN;
            }
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        }

        private float normalizeAngleDelta(float deltaDeg) {
            float d = deltaDeg;
            while (d > 180f) d -= 360f;
            while (d < -180f) d += 360f;
            // The loops bring the delta into -180..180, so crossing the atan2 seam reads as a
            // small step.
            return clamp(d, -MAX_DELTA_PER_EVENT_DEG, MAX_DELTA_PER_EVENT_DEG);
        }

        private void updateFromAngleDelta(float deltaDeg, boolean touchingNow) {
            // displayAngle stays within plus or minus 115, so normalized always stays within
            // -1..1.
            float nextAngle = clamp(displayAngle + deltaDeg, -MAX_ROTATION_DEG, MAX_ROTATION_DEG);
            normalized = nextAngle / MAX_ROTATION_DEG;
            // The dead zone zeroes only the reported value: displayAngle keeps the turn, so slow
            // steps under 0.03 * 115 = 3.45 degrees each still add up.
            if (Math.abs(normalized) < DEAD_ZONE) normalized = 0f;
            displayAngle = nextAngle;
            invalidate();
            notifyInput(normalized, touchingNow);
        }

        private void notifyInput(float value, boolean touchingNow) {
            // A null listener is allowed; the wheel is then only drawn.
            if (listener != null) {
                listener.onInput(value, touchingNow);
            }
        }

        private float clamp(float v, float min, float max) {
            if (v < min) return min;
            if (v > max) return max;
            return v;
        }
    }
}
