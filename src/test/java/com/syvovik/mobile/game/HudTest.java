/*
 * Robolectric tests of the in-game HUD: the first-person button, the button panel, the kill feed,
 * and how pause and the control block hide and restore them. Calls are made through jni() and
 * checked in NativeClient.calls; private widgets are reached by reflection.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.ui.CustomKeyboard;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HudTest extends SampTestBase {
	private View firstPersonButton() {
		// Reached by reflection through mHud, so renaming either field breaks these tests.
		return field(field(samp, "mHud"), "firstPersonButton");
	}

	private void showDialog() {
		// A style 0 dialog with no second button.
		jni("showDialog", 1, 0, "Hi".getBytes(), "Text".getBytes(), "OK".getBytes(), "".getBytes());
	}

	@Test
	public void hudShowsOnlyInPlainGameplayAndItsButtonGoesToTheNativeClient() {
		launch();
		View button = firstPersonButton();
		assertFalse(button.isShown());
		jni("setHudSpawned", true);
		// The button appears only once spawned, and hides while a tab list or dialog is open.
		assertTrue(button.isShown());
		jni("showTab");
		assertFalse(button.isShown());
		jni("hideTab");
		showDialog();
		assertFalse(button.isShown());
		jni("hideDialog");
		assertTrue(button.isShown());

		jni("setFirstPersonButtonVisible", false);
		// The native flag can hide it on its own, and a click reports onToggleFirstPerson().
		assertFalse(button.isShown());
		jni("setFirstPersonButtonVisible", true);
		button.performClick();
		assertTrue(NativeClient.calls.contains("onToggleFirstPerson()"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void firstPersonButtonIsClampedAndScaledAndThePanelPlaced() {
		launch();
		jni("setHudSpawned", true);
		jni("setFirstPersonButtonLayout", 700f, -5f, 10f, 200f);
		View root = (View) firstPersonButton().getParent();
		assertEquals(1280, root.getWidth());
		assertEquals(720, root.getHeight());
		ConstraintLayout.LayoutParams button = (ConstraintLayout.LayoutParams) firstPersonButton().getLayoutParams();
		assertEquals(48, button.width);
		assertEquals(320, button.height);
		// 1232 is 1280 minus the 48-pixel width, so the button is pulled back inside the right
		// edge, and the negative y is clamped to a top margin of 0.
		assertEquals(1232, button.leftMargin);
		assertEquals(0, button.topMargin);

		FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) view(R.id.button_panel_scroll).getLayoutParams();
		assertEquals(10, panel.leftMargin);
		assertEquals(225, panel.topMargin);
	}

	@Test
	public void killFeedKeepsFiveRowsWithWeaponOrSkullForTwelveSeconds() {
		launch();
		jni("addKillListEntry", "Killer", 0xFFFF0000, "Victim", 0xFF00FF00, 24);
		LinearLayout feed = field(field(samp, "mKillList"), "root");
		ViewGroup row = (ViewGroup) feed.getChildAt(0);
		assertEquals("Killer", ((TextView) row.getChildAt(0)).getText().toString());
		// The middle image is the weapon's drawable, and the victim name keeps its given colour.
		assertEquals(R.drawable.weapon_24, shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(0xFF00FF00, ((TextView) row.getChildAt(2)).getCurrentTextColor());

		jni("addKillListEntry", "", 0, "Self", 0xFFFFFFFF, 24);
		jni("addKillListEntry", "A", 0, "B", 0, 99);
		ImageView suicide = (ImageView) ((ViewGroup) feed.getChildAt(1)).getChildAt(0);
		ImageView unknownWeapon = (ImageView) ((ViewGroup) feed.getChildAt(2)).getChildAt(1);
		// An empty killer and an unknown weapon id both show the skull.
		assertEquals(R.drawable.kill_skull, shadowOf(suicide.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.kill_skull, shadowOf(unknownWeapon.getDrawable()).getCreatedFromResId());
		advance(6000);
		for (int i = 0; i < 3; i++) jni("addKillListEntry", "K" + i, 0, "V" + i, 0, 1);
		// Six entries are capped at five by dropping the oldest, so the self-kill row is now
		// first.
		assertEquals(5, feed.getChildCount());
		assertEquals("Self", ((TextView) ((ViewGroup) feed.getChildAt(0)).getChildAt(1)).getText().toString());
		advance(6100);
		// The first three entries expire after about 12 seconds, and the last three about 6
		// seconds later.
		assertEquals(3, feed.getChildCount());
		advance(6100);
		assertEquals(0, feed.getChildCount());
	}

	@Test
	public void buttonPanelExpandsAndSendsPressesAndReleases() {
		launch();
		jni("setHudSpawned", true);
		View esc = view(R.id.btn_esc);
		TextView toggle = view(R.id.btn_toggle);
		assertFalse(esc.isShown());
		assertTrue(view(R.id.btn_alt).isShown());
		toggle.performClick();
		assertTrue(esc.isShown());
		// Expanded, the toggle reads << and shows extra buttons such as Esc.
		assertEquals("<<", toggle.getText().toString());
		toggle.performClick();
		assertFalse(esc.isShown());

		touch(view(R.id.btn_tab), MotionEvent.ACTION_DOWN, 1, 1);
		touch(view(R.id.btn_tab), MotionEvent.ACTION_UP, 1, 1);
		touch(view(R.id.btn_hud), MotionEvent.ACTION_DOWN, 1, 1);
		touch(view(R.id.btn_hud), MotionEvent.ACTION_CANCEL, 1, 1);
		jni("setPauseState", true);
		touch(view(R.id.btn_esc), MotionEvent.ACTION_DOWN, 1, 1);
		touch(view(R.id.btn_esc), MotionEvent.ACTION_UP, 1, 1);
		// Each press and release is sent with its id, and cancel counts as a release; while
		// paused, the Esc press is dropped but its release is sent.
		assertEquals(Arrays.asList("onPanelButton(1,true)", "onPanelButton(1,false)", "onPanelButton(12,true)",
				"onPanelButton(12,false)", "onPanelButton(2,false)"), panelCalls());
	}

	private static List<String> panelCalls() {
		List<String> panel = new ArrayList<>();
		// Keeps only panel calls, so other logged calls don't affect the order check.
		for (String call : NativeClient.calls) if (call.startsWith("onPanelButton")) panel.add(call);
		return panel;
	}

	@Test
	public void pauseClosesEverythingAndResumeBringsDialogAndHudBack() {
		launch();
		jni("setHudSpawned", true);
		jni("showKeyboard");
		CustomKeyboard keyboard = field(samp, "mKeyboard");
		assertTrue(keyboard.IsShowing());
		jni("showTab");
		showDialog();
		// Pause closes the keyboard, dialog and tab list, reporting onTabClosed(), and hides the
		// HUD buttons.
		jni("setPauseState", true);
		assertFalse(keyboard.IsShowing());
		assertFalse(view(R.id.dialog).isShown());
		assertFalse(view(R.id.tab_main).isShown());
		assertTrue(NativeClient.calls.contains("onTabClosed()"));
		assertFalse(firstPersonButton().isShown());
		assertFalse(view(R.id.btn_toggle).isShown());

		jni("setPauseState", false);
		// Resuming brings back the same dialog content, and answering it restores the HUD, chat
		// and panel.
		assertTrue(view(R.id.dialog).isShown());
		assertEquals("Hi", ((TextView) view(R.id.dialog_caption)).getText().toString());
		view(R.id.button_positive).performClick();
		idle();
		assertTrue(firstPersonButton().isShown());
		assertTrue(view(R.id.chat_scroll).isShown());
		assertTrue(view(R.id.btn_tab).isShown());
	}

	@Test
	public void controlBlockClosesKeyboardHidesHudAndDropsPressesAndChatTaps() {
		launch();
		jni("setHudSpawned", true);
		jni("showKeyboard");
		jni("setHudControlBlocked", true);
		// Blocking controls closes the open keyboard and hides the HUD.
		assertFalse(((CustomKeyboard) field(samp, "mKeyboard")).IsShowing());
		assertFalse(firstPersonButton().isShown());
		NativeClient.calls.clear();
		samp.onPanelButtonFromUi(3, true);
		samp.onPanelButtonFromUi(3, false);
		samp.onChatTappedFromUi();
		jni("showKeyboard");
		// While blocked, presses, chat taps and showKeyboard are dropped, but the release still
		// reaches native code.
		assertEquals(Arrays.asList("onPanelButton(3,false)"), NativeClient.calls);
		assertFalse(((CustomKeyboard) field(samp, "mKeyboard")).IsShowing());

		jni("setHudControlBlocked", false);
		assertTrue(firstPersonButton().isShown());
	}
}
