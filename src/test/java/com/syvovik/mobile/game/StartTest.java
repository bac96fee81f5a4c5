/*
 * Checks SAMP's start and activity-level behaviour: the overlays it builds, the loading screen's
 * timeline, the native init order and the refresh-rate fallback. It also covers back handling,
 * saving camera photos through MediaStore, and reacting to the system keyboard's height.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.ui.CustomKeyboard;
import com.syvovik.mobile.game.ui.LoadingScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplay;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class StartTest extends SampTestBase {
	/**
	 * The loading layout lives in mLoadingScreen's mainLayout field.
	 */
	private View loadingScreen() {
		return field(field(samp, "mLoadingScreen"), "mainLayout");
	}

	private String loadingText(int id) {
		return ((TextView) loadingScreen().findViewById(id)).getText().toString();
	}

	@Test
	public void startBuildsEveryOverlayShowsLoadingAndInitsNativeClient() {
		// With frames paused, the loading screen is still at its start, so the first status text
		// and 0% show.
		ShadowChoreographer.setPaused(true);
		launch();
		assertSame(samp, SAMP.getInstance());
		for (String overlay : new String[] { "mDialog", "mKeyboard", "mLoadingScreen", "mTabList", "mHud",
				"mChat", "mKillList", "mButtonPanel", "mHudEditor", "mHeightProvider" }) {
			assertNotNull(overlay, field(samp, overlay));
		}
		assertTrue(loadingScreen().isShown());
		assertEquals("Initializing multiplayer core", loadingText(R.id.loading_status_text));
		assertEquals("0%", loadingText(R.id.loading_percent_text));
		// The refresh rate is reported before initializeSAMP, and 60.0 is what the emulated
		// display gives here.
		assertEquals(Arrays.asList("setDisplayRefreshRate(60.0)", "initializeSAMP()"),
				NativeClient.calls.subList(NativeClient.calls.size() - 2, NativeClient.calls.size()));
	}

	@Test
	public void refreshRateBelow30FallsBackTo60() {
		launch();
		// 90 passes through unchanged, while 24, being under 30, becomes 60.
		shadowOf(samp.getDisplay()).setRefreshRate(90f);
		assertEquals(90f, (float) call(samp, "getDisplayRefreshRate"), 0f);
		shadowOf(samp.getDisplay()).setRefreshRate(24f);
		assertEquals(60f, (float) call(samp, "getDisplayRefreshRate"), 0f);
	}

	@Test
	public void loadingScreenRunsTenSecondsAndHidesEarlyOnRequest() {
		ShadowChoreographer.setPaused(true);
		launch();
		// At 2 s the status has moved on; by 10.5 s in all, the screen is gone at 100%.
		advance(2000);
		assertEquals("Preparing Westbay assets", loadingText(R.id.loading_status_text));
		advance(8500);
		assertFalse(loadingScreen().isShown());
		assertEquals("100%", loadingText(R.id.loading_percent_text));

		// A native request restarts the screen at 0%. Hiding jumps to 100% at once, and the screen
		// disappears within 400 ms.
		jni("showLoadingScreen");
		assertTrue(loadingScreen().isShown());
		assertEquals("0%", loadingText(R.id.loading_percent_text));
		advance(2000);
		jni("hideLoadingScreen");
		assertEquals("100%", loadingText(R.id.loading_percent_text));
		advance(400);
		assertFalse(loadingScreen().isShown());
	}

	@Test
	public void backGoesToNativeClientUnlessHudEditorIsOpen() {
		launch();
		// The back key is consumed and reaches the native side as onNavigationBack, then
		// onEventBackPressed.
		assertTrue(samp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("onNavigationBack()", "onEventBackPressed()"), NativeClient.calls.subList(
				NativeClient.calls.size() - 2, NativeClient.calls.size()));

		jni("showHudEditor");
		NativeClient.calls.clear();
		OnBackInvokedCallback callback = field(samp, "onBackInvokedCallback");
		// With the HUD editor open, the back callback only cancels the editor. The call list holds
		// nothing else, so no native back event is sent.
		callback.onBackInvoked();
		assertEquals(Arrays.asList("cancelHudEditor()"), NativeClient.calls);
		assertFalse(samp.findViewById(R.id.hud_editor_panel).isShown());
	}

	@Test
	public void cameraPhotoIsSavedToTheAlbumThroughMediaStore() throws Exception {
		launch();
		ShadowContentResolver resolver = shadowOf(samp.getContentResolver());
		// Registers the output stream at the URI the test expects the first insert to return, to
		// capture the written bytes.
		Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(photo, written);
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };

		// An empty photo is expected to be dropped, leaving a single insert.
		jni("saveCameraPhoto", new byte[0]);
		jni("saveCameraPhoto", jpeg);
		ExecutorService saves = field(samp, "cameraPhotoExecutor");
		// Blocks until an empty task, submitted after the saves, has run on that executor.
		saves.submit(() -> { }).get();

		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals("Pictures/GRAM RP", resolver.getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
		assertArrayEquals(jpeg, written.toByteArray());
		// After writing, the row is updated with IS_PENDING 0.
		assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
				.getAsInteger(MediaStore.Images.Media.IS_PENDING));
	}

	@Test
	public void systemKeyboardHeightReachesSampAndItsClosingClosesTheInput() {
		launch();
		CustomKeyboard keyboard = field(samp, "mKeyboard");
		jni("showKeyboard");
		View panel = samp.findViewById(R.id.keyboard_panel);
		int top = panel.getTop();
		HeightProvider provider = field(samp, "mHeightProvider");
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int height = samp.getResources().getDisplayMetrics().heightPixels;

		// Shrinking the display by 300 px and laying out again lets HeightProvider see a system
		// keyboard. The panel must move and the custom keyboard must stay open.
		display.setHeight(height - 300);
		provider.getContentView().requestLayout();
		idle();
		assertTrue(keyboard.IsShowing());
		assertTrue(panel.getTop() != top);

		// Restoring the full height reads as the system keyboard closing, which hides the custom
		// keyboard and calls onKeyboardHidden.
		display.setHeight(height);
		provider.getContentView().requestLayout();
		idle();
		assertFalse(keyboard.IsShowing());
		assertTrue(NativeClient.calls.contains("onKeyboardHidden()"));
	}
}
