/*
 * Robolectric tests of the server dialog across its styles: what is shown, which row and text each
 * button sends, how the panel shifts for the keyboard, and layout limits on a small landscape
 * screen. Responses are read from NativeClient.calls in the form
 * sendDialogResponse(button,id,row,text).
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DialogTest extends SampTestBase {
	private void showDialog(int id, int style, String caption, String info, String button1, String button2) {
		// Strings are passed as bytes in the platform default charset.
		jni("showDialog", id, style, caption.getBytes(), info.getBytes(), button1.getBytes(), button2.getBytes());
	}

	private String lastCall() {
		return NativeClient.calls.get(NativeClient.calls.size() - 1);
	}

	private View row(int position) {
		RecyclerView list = view(R.id.dialog_list_recycler);
		// Returns a laid-out row's view; a row the RecyclerView has not bound yet would give a
		// null holder.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void listDialogShowsColouredRowsAndButtonOneSendsTheTappedRow() {
		launch();
		showDialog(7, 2, "{FF0000}Pick", "one\n{00FF00}two\nthree", "OK", "");
		assertTrue(view(R.id.dialog).isShown());
		// Opening a dialog blocks game input; answering it unblocks it below.
		assertTrue(NativeClient.calls.contains("setDialogInputBlocked(true)"));
		TextView caption = view(R.id.dialog_caption);
		assertEquals("Pick", caption.getText().toString());
		ForegroundColorSpan red = ((Spanned) caption.getText()).getSpans(0, 4, ForegroundColorSpan.class)[0];
		assertEquals(0xFFFF0000, red.getForegroundColor());
		assertEquals("OK", text(samp.findViewById(R.id.dialog), R.id.button_positive_text));
		// An empty second label hides the negative button.
		assertFalse(view(R.id.button_negative).isShown());
		assertEquals(3, ((RecyclerView) view(R.id.dialog_list_recycler)).getAdapter().getItemCount());

		row(1).performClick();
		view(R.id.button_positive).performClick();
		idle();
		// Button 1, dialog 7, row 1, and the row text with its colour code stripped.
		assertTrue(NativeClient.calls.contains("sendDialogResponse(1,7,1,two)"));
		assertFalse(view(R.id.dialog).isShown());
		assertTrue(NativeClient.calls.contains("setDialogInputBlocked(false)"));
	}

	@Test
	public void inputTapOpensTheKeyboardAndDoneSubmitsWhatWasTyped() {
		launch();
		showDialog(3, 1, "Login", "Enter your {FFFF00}name", "Go", "Cancel");
		assertEquals("Enter your name", text(view(R.id.dialog), R.id.dialog_text));
		EditText input = view(R.id.dialog_input);
		touch(input, MotionEvent.ACTION_UP, 1, 1);
		advance(100);
		// The keyboard is checked after a 100 ms advance following the tap.
		assertTrue(shadowOf((InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		samp.onHeightChanged(Configuration.ORIENTATION_LANDSCAPE, 300);
		// A 300-pixel keyboard shifts the panel upward; height 0 puts it back.
		assertTrue(view(R.id.dialog).getTranslationY() < 0);
		samp.onHeightChanged(Configuration.ORIENTATION_LANDSCAPE, 0);
		assertEquals(0f, view(R.id.dialog).getTranslationY(), 0f);

		input.setText("Ali سلام");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Done submits with button 1; with no list the row is -1, and the UTF-8 text arrives
		// unchanged.
		assertTrue(NativeClient.calls.contains("sendDialogResponse(1,3,-1,Ali سلام)"));
		assertFalse(view(R.id.dialog).isShown());
	}

	@Test
	public void secondButtonSendsZeroAndHideDialogClosesAnOpenDialog() {
		launch();
		showDialog(4, 0, "Info", "first\nsecond", "OK", "Close");
		assertEquals("first\nsecond", text(view(R.id.dialog), R.id.dialog_text));
		assertFalse(view(R.id.dialog_input).isShown());
		view(R.id.button_negative).performClick();
		idle();
		// The negative button answers 0 with no row and empty text.
		assertTrue(NativeClient.calls.contains("sendDialogResponse(0,4,-1,)"));

		showDialog(5, 3, "Password", "Enter it", "OK", "");
		EditText input = view(R.id.dialog_input);
		assertTrue(input.isShown());
		// Style 3 sets the password variation on the input.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType() & InputType.TYPE_MASK_VARIATION);
		jni("hideDialog");
		assertFalse(view(R.id.dialog).isShown());
		// The last recorded call is unblocking input, not a response.
		assertEquals("setDialogInputBlocked(false)", lastCall());
	}

	@Test
	public void tablistSplitsColumnsAndTheHeaderStyleTakesTheFirstLine() {
		launch();
		showDialog(9, 5, "Shop", "Item\tPrice\n{FF0000}Gun\t$500\nBat\t$20", "Buy", "Close");
		View header = view(R.id.dialog_tablist_row);
		assertTrue(header.isShown());
		// The header row takes the first line and shows only its two columns.
		assertEquals("Price", text(header, R.id.dialog_field2));
		assertFalse(header.findViewById(R.id.dialog_field3).isShown());
		// Two rows remain after the header line is taken.
		assertEquals(2, ((RecyclerView) view(R.id.dialog_list_recycler)).getAdapter().getItemCount());
		assertEquals("$500", text(row(0), R.id.item_field2));

		row(0).performClick();
		view(R.id.button_positive).performClick();
		idle();
		// The colour code in {FF0000}Gun is stripped from the sent text.
		assertTrue(NativeClient.calls.contains("sendDialogResponse(1,9,0,Gun)"));

		showDialog(10, 4, "Shop", "Gun\t$500\nBat\t$20", "Buy", "");
		// Style 4 keeps every line as a row and shows no header.
		assertFalse(view(R.id.dialog_tablist_row).isShown());
		assertEquals(2, ((RecyclerView) view(R.id.dialog_list_recycler)).getAdapter().getItemCount());
		assertEquals("Gun", text(row(0), R.id.item_field1));
	}

	private void assertButtonsInsideTheWindow() {
		advance(100);
		View buttons = (View) view(R.id.button_positive).getParent();
		int[] location = new int[2];
		buttons.getLocationInWindow(location);
		assertTrue(buttons.isShown());
		// The buttons' container must be visible and end within the window's height.
		assertTrue(location[1] + buttons.getHeight() <= samp.getWindow().getDecorView().getHeight());
	}

	@Test
	@Config(qualifiers = "w800dp-h450dp-land")
	public void longContentScrollsAboveTheButtonsAndAListOpensOnItsFirstRow() {
		launch();
		StringBuilder items = new StringBuilder("{FF0000}Item 1");
		for (int i = 2; i <= 20; i++) items.append("\nItem ").append(i);
		showDialog(40, 2, "Long list", items.toString(), "Select", "Close");
		assertButtonsInsideTheWindow();
		// No row was tapped; the list opens on row 0, so Select sends Item 1.
		view(R.id.button_positive).performClick();
		idle();
		assertTrue(NativeClient.calls.contains("sendDialogResponse(1,40,0,Item 1)"));

		showDialog(41, 0, "Long text", items + "\n" + items, "OK", "");
		assertButtonsInsideTheWindow();

		showDialog(42, 1, "Name", "Enter it", "OK", "");
		advance(100);
		// An input dialog with short text stays under half the window height.
		assertTrue(view(R.id.dialog).getHeight() < samp.getWindow().getDecorView().getHeight() / 2);
	}
}
