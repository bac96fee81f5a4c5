/*
 * Builds a SteeringWheelOverlay on a launched SAMP with a listener that records each steer value
 * and touch state. The test then touches points 60 px from the view's centre at chosen angles. The
 * expected value is the angle turned divided by 115, capped at 1.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.syvovik.mobile.game.ui.SteeringWheelOverlay;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The steering wheel: a control that nothing in the program creates, built on a launched SAMP. */
public class SteeringWheelTest extends SampTestBase {
	private final List<Float> steer = new ArrayList<>();
	private final List<Boolean> touching = new ArrayList<>();
	private SteeringWheelOverlay wheel;
	private View wheelView;

	private void showWheel() {
		launch();
		wheel = new SteeringWheelOverlay(samp, (value, down) -> {
			steer.add(value);
			touching.add(down);
		});
		wheel.show();
		idle();
		wheelView = field(wheel, "wheelView");
	}

	/** Touches the wheel at this angle on screen, 60 px from its centre. */
	private void touchAt(int action, double degrees) {
		// The same centre serves for x and y, so the view is taken as square.
		float centre = wheelView.getWidth() / 2f;
		touch(wheelView, action, centre + (float) (60 * Math.cos(Math.toRadians(degrees))),
				centre + (float) (60 * Math.sin(Math.toRadians(degrees))));
	}

	private float lastSteer() {
		return steer.get(steer.size() - 1);
	}

	@Test
	public void turningReportsASteerAndReleaseReportsZero() {
		showWheel();
		assertTrue(wheelView.isShown());
		touchAt(MotionEvent.ACTION_DOWN, 0);
		touchAt(MotionEvent.ACTION_MOVE, 10);
		assertEquals(10f / 115f, lastSteer(), 1e-3f);
		assertTrue(touching.get(touching.size() - 1));
		touchAt(MotionEvent.ACTION_UP, 10);
		assertEquals(0f, lastSteer(), 0f);
		assertFalse(touching.get(touching.size() - 1));
		wheel.hide();
		assertFalse(wheelView.isShown());
	}

	@Test
	public void angleWrapsEachEventIsCappedAndTheDeadZoneHolds() {
		showWheel();
		touchAt(MotionEvent.ACTION_DOWN, 170);
		touchAt(MotionEvent.ACTION_MOVE, -170);
		// Going from 170° to -170° counts as a 20° turn across the wrap, not -340°.
		assertEquals(20f / 115f, lastSteer(), 1e-3f);
		touchAt(MotionEvent.ACTION_MOVE, -130);
		// The next 40° step counts only 22°, giving 42 / 115.
		assertEquals(42f / 115f, lastSteer(), 1e-3f);
		for (int angle = -110; angle <= 90; angle += 20) touchAt(MotionEvent.ACTION_MOVE, angle);
		// Eleven more 20° steps push past 115°, and the value stays at 1.
		assertEquals(1f, lastSteer(), 0f);
		touchAt(MotionEvent.ACTION_UP, 90);
		advance(200);

		touchAt(MotionEvent.ACTION_DOWN, 0);
		touchAt(MotionEvent.ACTION_MOVE, 3);
		// 3° stays in the dead zone and gives 0, while 6° gives the full 6 / 115.
		assertEquals(0f, lastSteer(), 0f);
		touchAt(MotionEvent.ACTION_MOVE, 6);
		assertEquals(6f / 115f, lastSteer(), 1e-3f);
	}
}
