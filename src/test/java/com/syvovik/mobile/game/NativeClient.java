/*
 * Replaces SAMP's native methods in Robolectric: each one records a readable call string in one
 * static list that the tests search. The HUD editor state is read from one static array and
 * written to another. SampTestBase calls reset before every test, since static state would
 * otherwise carry over between tests.
 */
package com.syvovik.mobile.game;

import com.syvovik.mobile.game.ui.dialog.DialogManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native client: each native method of SAMP records its call, and the HUD editor state
 * is served from hudEditorState.
 */
@Implements(SAMP.class)
public class NativeClient extends ShadowActivity {
	/**
	 * Both shadows record into this list. Assertions match these exact strings, so changing a
	 * format breaks them.
	 */
	public static final List<String> calls = new ArrayList<>();
	public static float[] hudEditorState;
	public static float[] pushedState;

	static void reset() {
		calls.clear();
		pushedState = null;
		// Each test starts with a zeroed array of this length as the state that getHudEditorState
		// returns.
		hudEditorState = new float[237];
	}

	private static void record(String call) {
		calls.add(call);
	}

	@Implementation protected void initializeSAMP() { record("initializeSAMP()"); }
	@Implementation protected void setDisplayRefreshRate(float rate) { record("setDisplayRefreshRate(" + rate + ")"); }
	@Implementation public void onEventBackPressed() { record("onEventBackPressed()"); }
	@Implementation protected void onNavigationBack() { record("onNavigationBack()"); }
	/**
	 * The bytes are decoded as UTF-8, so typed non-Latin text such as "ش" compares as written.
	 */
	@Implementation protected void onInputEnd(byte[] text) { record("onInputEnd(" + new String(text, StandardCharsets.UTF_8) + ")"); }
	@Implementation protected void onTabClosed() { record("onTabClosed()"); }
	@Implementation protected void onPanelButton(int id, boolean pressed) { record("onPanelButton(" + id + "," + pressed + ")"); }
	@Implementation protected void onChatInputRequested() { record("onChatInputRequested()"); }
	@Implementation protected void onKeyboardHidden() { record("onKeyboardHidden()"); }
	@Implementation protected void setDialogInputBlocked(boolean blocked) { record("setDialogInputBlocked(" + blocked + ")"); }
	@Implementation protected void onWeaponChanged() { record("onWeaponChanged()"); }
	@Implementation protected void onToggleFirstPerson() { record("onToggleFirstPerson()"); }
	@Implementation protected float[] getHudEditorState() { return hudEditorState; }
	/**
	 * Keeps the array that was passed in, not a copy, for tests to inspect.
	 */
	@Implementation protected void updateHudEditorState(float[] state) { record("updateHudEditorState"); pushedState = state; }
	@Implementation protected void saveHudEditor() { record("saveHudEditor()"); }
	@Implementation protected void cancelHudEditor() { record("cancelHudEditor()"); }

	/**
	 * Shadows DialogManager's response call and records it into the same list. Both classes must
	 * be listed in the test config to take effect.
	 */
	@Implements(DialogManager.class)
	public static class Dialog {
		@Implementation
		protected void sendDialogResponse(int button, int dialogId, int listItem, byte[] input) {
			record("sendDialogResponse(" + button + "," + dialogId + "," + listItem + "," + new String(input, StandardCharsets.UTF_8) + ")");
		}
	}
}
