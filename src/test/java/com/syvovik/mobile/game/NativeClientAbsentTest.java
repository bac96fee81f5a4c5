/*
 * Launches SAMP without the NativeClient shadows, so every native call fails. The test expects
 * SAMP to keep running and to log the failures under the tag SAMP.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Without the native client's library every native call fails; SAMP logs it and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeClientAbsentTest {
	@Test
	public void sampStartsAndLogsTheFailedNativeCalls() {
		SAMP samp = Robolectric.buildActivity(SAMP.class).setup().get();
		ShadowLog.clear();
		samp.onPanelButtonFromUi(1, true);
		samp.onBackPressed();
		// The log was cleared after setup, so these entries come only from the two calls above.
		assertTrue(ShadowLog.getLogsForTag("SAMP").size() >= 3);
	}
}
