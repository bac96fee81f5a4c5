/*
 * Robolectric tests of the HUD editor panel, which edits a float array owned by the native client.
 * The tests open a tab, flip switches and drag sliders. They then check the values written into
 * NativeClient.hudEditorState, the copies pushed to NativeClient.pushedState, and the save, cancel
 * and reset buttons.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.syvovik.mobile.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HudEditorTest extends SampTestBase {
	private <T extends View> List<T> controls(Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first search of hud_editor_content, in layout order.
		collect(view(R.id.hud_editor_content), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	private View panel() {
		// Reads private fields by reflection, so renaming mHudEditor or panel breaks this helper.
		return field(field(samp, "mHudEditor"), "panel");
	}

	private void openTab(int index) {
		((ViewGroup) view(R.id.hud_editor_tabs)).getChildAt(index).performClick();
	}

	private void drag(SeekBar slider, int progress) {
		// Calls the listener as a user drag would: start, one change marked fromUser, then stop.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		listener.onProgressChanged(slider, progress, true);
		listener.onStopTrackingTouch(slider);
	}

	@Test
	public void editorEditsTheNativeStateAndSavesOrCancels() {
		launch();
		NativeClient.hudEditorState = new float[10];
		jni("showHudEditor");
		// A ten-value state array leaves the editor closed.
		assertFalse(panel().isShown());

		// The array in place after reset() opens the editor.
		NativeClient.reset();
		float[] state = NativeClient.hudEditorState;
		jni("showHudEditor");
		assertTrue(panel().isShown());
		assertEquals(13, ((ViewGroup) view(R.id.hud_editor_tabs)).getChildCount());
		openTab(5);
		controls(Switch.class).get(0).performClick();
		assertEquals(1f, state[101], 0f);
		assertEquals(8, controls(SeekBar.class).size());
		drag(controls(SeekBar.class).get(0), 750);
		assertEquals(200f, NativeClient.pushedState[20], 0f);
		// The pushed values are a separate array, not the editor's own.
		assertNotSame(state, NativeClient.pushedState);

		view(R.id.hud_editor_save).performClick();
		assertTrue(NativeClient.calls.contains("saveHudEditor()"));
		assertFalse(panel().isShown());

		jni("showHudEditor");
		view(R.id.hud_editor_cancel).performClick();
		assertTrue(NativeClient.calls.contains("cancelHudEditor()"));
		assertFalse(panel().isShown());
		jni("showHudEditor");
		jni("hideHudEditor");
		assertFalse(panel().isShown());
	}

	@Test
	public void slidersClampAndMapAndResetsCopyTheDefaultBlocks() {
		launch();
		float[] state = NativeClient.hudEditorState;
		state[20] = 9999f;
		state[101] = 1f;
		System.arraycopy(new float[] { 12f, -8f, 1.5f, 0.75f }, 0, state, 157, 4);
		System.arraycopy(new float[] { 0.1f, 0.2f, 0.3f, 0.4f }, 0, state, 205, 4);
		state[135] = 1920f;
		state[134] = 1.6f;
		jni("showHudEditor");
		openTab(5);
		// Opening clamps 9999 at index 20 down to 400, and that slider shows its top value, 1000.
		assertEquals(400f, state[20], 0f);
		assertEquals(1000, controls(SeekBar.class).get(0).getProgress());

		view(R.id.hud_editor_reset_selected).performClick();
		// Reset selected copies the four values at 157 into 20 to 23 and those at 205 into 68 to
		// 71, and clears the switch at 101.
		assertArrayEquals(new float[] { 12f, -8f, 1.5f, 0.75f }, new float[] { state[20], state[21], state[22], state[23] }, 0f);
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f, 0.4f }, new float[] { state[68], state[69], state[70], state[71] }, 0f);
		assertEquals(0f, state[101], 0f);

		openTab(0);
		drag(controls(SeekBar.class).get(0), 333);
		// Slider 0 of tab 0 set to 333 writes 639 into index 0.
		assertEquals(639f, state[0], 0f);

		state[233] = 5f;
		view(R.id.hud_editor_reset_all).performClick();
		// Reset all writes fixed defaults, and index 133 takes the 1.6 that was set at 134.
		assertArrayEquals(new float[] { 1f, 528f, 84f, 48f, 48f }, new float[] { state[130], state[233], state[234], state[235], state[236] }, 0f);
		assertEquals(1.6f, state[133], 0f);
		advance(20);
		// The push to native code lands only after the clock moves 20 ms.
		assertEquals(528f, NativeClient.pushedState[233], 0f);
	}
}
