/*
 * Robolectric tests of the chat overlay, driven through the activity's native-facing methods:
 * messages, colour codes, trimming, the input panel and its history. jni() invokes those methods,
 * and NativeClient.calls lists what the UI sent back.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.mobile.R;

import org.junit.Test;

public class ChatTest extends SampTestBase {
	/**
	 * Each message is one TextView child of chat_container, oldest first.
	 */
	private CharSequence message(int index) {
		return ((TextView) ((LinearLayout) view(R.id.chat_container)).getChildAt(index)).getText();
	}

	private static int colourAt(CharSequence text, int index) {
		ForegroundColorSpan[] spans = ((Spanned) text).getSpans(index, index + 1, ForegroundColorSpan.class);
		// The last span covering the index is taken, so an inline colour wins over the message's
		// base colour.
		return spans[spans.length - 1].getForegroundColor();
	}

	@Test
	public void chatShowsInGameplayWithColoursAndATapAsksForInput() {
		launch();
		jni("setHudSpawned", true);
		jni("setChatParams", 10f, 20f, 300f, 100f, 14f, 16f, 30);
		jni("addChatMessage", "Bob", "hi {FF0000}there", 0xFF00FF00);
		assertTrue(view(R.id.chat_container).isShown());
		// The name is joined to the text with a colon, and the colour code is removed from the
		// shown text.
		assertEquals("Bob: hi there", message(0).toString());
		assertEquals(0xFF00FF00, colourAt(message(0), 0));
		// Index 8 is the t of there, which follows {FF0000}; index 0 keeps the given green.
		assertEquals(0xFFFF0000, colourAt(message(0), 8));
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view(R.id.chat_scroll).getLayoutParams();
		assertEquals(300, place.width);
		assertEquals(20, place.topMargin);

		touch(view(R.id.chat_scroll), MotionEvent.ACTION_DOWN, 5, 5);
		idle();
		// A touch on the chat area is reported as onChatInputRequested().
		assertTrue(NativeClient.calls.contains("onChatInputRequested()"));

		jni("showTab");
		assertFalse(view(R.id.chat_container).isShown());
		jni("hideTab");
		jni("setPauseState", true);
		assertFalse(view(R.id.chat_container).isShown());
		jni("clearChat");
		assertEquals(0, ((ViewGroup) view(R.id.chat_container)).getChildCount());
	}

	@Test
	public void colourCodesAreParsedAndTheOldestMessagesTrimmed() {
		launch();
		jni("setHudSpawned", true);
		// The last argument is 2 here, and the chat keeps at most two messages below.
		jni("setChatParams", 0f, 0f, 300f, 100f, 14f, 16f, 2);
		jni("addClientMessage", "{FF0000}red{00ff00}green", 0xFFFFFFFF);
		assertEquals("redgreen", message(0).toString());
		assertEquals(0xFFFF0000, colourAt(message(0), 2));
		assertEquals(0xFF00FF00, colourAt(message(0), 3));
		jni("addClientMessage", "{FF0000}", 0xFFFFFFFF);
		// A message that is only a colour code adds no row.
		assertEquals(1, ((ViewGroup) view(R.id.chat_container)).getChildCount());
		jni("addClientMessage", "a\tb {GG0000}", 0xFF123456);
		// Tabs become spaces, and an invalid code such as {GG0000} is left as text in the base
		// colour.
		assertEquals("a b {GG0000}", message(1).toString());
		assertEquals(0xFF123456, colourAt(message(1), 0));
		jni("addClientMessage", "third", 0xFFFFFFFF);
		assertEquals(2, ((ViewGroup) view(R.id.chat_container)).getChildCount());
		// The third message pushes out the oldest, so the tab message is now first.
		assertEquals("a b {GG0000}", message(0).toString());
	}

	@Test
	public void chatInputSendsUtf8KeepsHistoryAndFollowsTheKeyboard() {
		launch();
		jni("showKeyboard");
		View panel = view(R.id.keyboard_panel);
		assertTrue(view(R.id.main_input).isShown());
		assertFalse(view(R.id.keyboard_container).isShown());
		// The soft input is checked only after the clock moves 150 ms.
		advance(150);
		InputMethodManager ime = (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(ime).isSoftInputVisible());

		EditText input = view(R.id.main_et_input);
		view(R.id.main_but_input_slash).performClick();
		input.append("me سلام");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The slash button puts a slash in front of the typed text, and the Arabic text checks
		// that non-ASCII input arrives intact; the field clears after sending.
		assertTrue(NativeClient.calls.contains("onInputEnd(/me سلام)"));
		assertEquals("", input.getText().toString());
		input.setText("two");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);

		View next = view(R.id.main_but_input_next);
		View prev = view(R.id.main_but_input_prev);
		// Next steps back through history from newest to oldest and stops at the oldest; prev
		// steps forward and ends on an empty field.
		next.performClick();
		assertEquals("two", input.getText().toString());
		next.performClick();
		next.performClick();
		assertEquals("/me سلام", input.getText().toString());
		prev.performClick();
		assertEquals("two", input.getText().toString());
		prev.performClick();
		assertEquals("", input.getText().toString());

		int top = ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin;
		samp.onHeightChanged(Configuration.ORIENTATION_LANDSCAPE, 200);
		// A 200-pixel keyboard moves the panel's top margin.
		assertNotEquals(top, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin);

		// A touch outside the panel on keyboard_parent closes it and reports onKeyboardHidden().
		touch(view(R.id.keyboard_parent), MotionEvent.ACTION_DOWN, 1, 1);
		idle();
		assertFalse(panel.isShown());
		assertTrue(NativeClient.calls.contains("onKeyboardHidden()"));
		jni("showKeyboard");
		assertTrue(panel.isShown());
		jni("hideKeyboard");
		assertFalse(panel.isShown());
	}
}
