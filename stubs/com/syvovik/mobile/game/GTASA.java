package com.syvovik.mobile.game;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the game engine's activity, which loads the engine and the native client. The
 * engine is not rebuilt here: this keeps only what SAMP uses and loads no native library.
 */
public class GTASA extends Activity {
	public void onEventBackPressed() {
	}

	public void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
