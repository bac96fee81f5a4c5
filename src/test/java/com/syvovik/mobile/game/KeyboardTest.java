/*
 * Finds CustomKeyboard's keys by label in its private row container, clicks them, and reads the
 * private input field or the calls NativeClient recorded. The tests cover typing into a dialog
 * field and into chat, then shift, deletion and layout modes, then the history of sent messages.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.ui.CustomKeyboard;

import org.junit.Test;

/** The on-screen keyboard: a control that nothing in the program creates, built on a launched SAMP. */
public class KeyboardTest extends SampTestBase {
	/**
	 * Scans every row of mKeyboardContainer and returns the first key whose text equals the label.
	 * It returns null when no key matches, which the tests use to prove a key is absent in the
	 * current mode. The cast expects every child of a row to be a Button.
	 */
	private static Button key(CustomKeyboard keyboard, String label) {
		ViewGroup rows = field(keyboard, "mKeyboardContainer");
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int k = 0; k < row.getChildCount(); k++) {
				Button key = (Button) row.getChildAt(k);
				if (key.getText().toString().equals(label)) return key;
			}
		}
		return null;
	}

	private static void press(CustomKeyboard keyboard, String... labels) {
		// A label with no key makes key return null, so the click throws NullPointerException and
		// the test fails there.
		for (String label : labels) key(keyboard, label).performClick();
	}

	private static String typed(CustomKeyboard keyboard) {
		return ((EditText) field(keyboard, "mInputEt")).getText().toString();
	}

	@Test
	public void keyboardTypesIntoADialogOrTheChatAndSends() {
		launch();
		CustomKeyboard keyboard = new CustomKeyboard(samp);
		// The dialog id 2 passed here is the dialogId expected in the response below.
		jni("showDialog", 2, 1, "Name".getBytes(), "Your name".getBytes(), "OK".getBytes(), "".getBytes());
		EditText target = view(R.id.dialog_input);
		keyboard.setExternalTarget(target);
		keyboard.ShowInputLayoutForDialog();
		advance(100);
		View panel = field(keyboard, "mInputLayout");
		assertTrue(panel.isShown());
		assertFalse(((View) field(keyboard, "mInputRow")).isShown());
		// EN switches to the layout that holds ش, so "a", a space and ش give "a ش".
		press(keyboard, "a", "SPACE", "EN", "ش");
		assertEquals("a ش", target.getText().toString());
		press(keyboard, "SEND");
		idle();
		assertTrue(NativeClient.calls.contains("sendDialogResponse(1,2,-1,a ش)"));
		assertFalse(keyboard.IsShowing());

		keyboard.ShowInputLayoutForChatBottom();
		advance(100);
		assertTrue(((View) field(keyboard, "mInputRow")).isShown());
		press(keyboard, "FA", "h", "i", "SEND");
		assertTrue(NativeClient.calls.contains("onInputEnd(hi)"));
		assertTrue(keyboard.IsShowing());

		View anchor = view(R.id.keyboard_parent);
		// The test expects the left margin and width to come from the first and third values, and
		// the top margin to sit below 40 + 30 = 70.
		keyboard.ShowInputLayoutBelow(new int[] { 10, 40, 200, 30 }, 0f, 0f);
		ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		assertEquals(10, place.leftMargin);
		assertEquals(200, place.width);
		assertTrue(place.topMargin > 70);
		keyboard.ShowInputLayoutBelow(anchor);
		advance(100);
		assertTrue(panel.isShown());
	}

	@Test
	public void shiftIsOneShotDelRemovesWholeCodePointsAndModesSwitch() {
		launch();
		CustomKeyboard keyboard = new CustomKeyboard(samp);
		keyboard.ShowInputLayoutForChatBottom();
		press(keyboard, "SHIFT", "A", "b");
		assertEquals("Ab", typed(keyboard));
		assertNull(key(keyboard, "B"));

		// Only 😀 ends up typed, so 😊 opens the emoji keys rather than inserting.
		press(keyboard, "😊", "😀", "ABC");
		assertEquals("Ab😀", typed(keyboard));
		// 😀 is two UTF-16 chars, and one DEL removes both.
		press(keyboard, "DEL");
		assertEquals("Ab", typed(keyboard));
		((EditText) field(keyboard, "mInputEt")).setSelection(2, 1);
		// The selection runs backwards from 2 to 1, and DEL still removes the selected "b".
		press(keyboard, "DEL");
		assertEquals("A", typed(keyboard));
		press(keyboard, "b");

		press(keyboard, "123", "1", "?");
		assertEquals("Ab1?", typed(keyboard));
		assertNull(key(keyboard, "SHIFT"));
		press(keyboard, "ABC", "EN");
		assertNull(key(keyboard, "SHIFT"));
		assertTrue(key(keyboard, "ض") != null);
	}

	@Test
	public void historyKeepsTheNewestTwenty() {
		launch();
		CustomKeyboard keyboard = new CustomKeyboard(samp);
		keyboard.ShowInputLayoutForChatBottom();
		// Sends 21 messages, m0 to m20. Paging 25 times stops at m1, the oldest of the twenty
		// kept.
		for (int i = 0; i <= 20; i++) {
			((EditText) field(keyboard, "mInputEt")).setText("m" + i);
			press(keyboard, "SEND");
		}
		View next = field(keyboard, "mButtonHistoryNext");
		for (int i = 0; i < 25; i++) next.performClick();
		assertEquals("m1", typed(keyboard));
	}
}
