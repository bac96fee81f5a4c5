/*
 * An Android activity that links a native game library with Java overlays: HUD, chat, kill list,
 * tab list, dialogs, a custom keyboard, a loading screen and a HUD editor. Entry points that
 * update the UI, such as show, hide, set and add, post their work to the UI thread with
 * runOnUiThread. The FromUi callbacks forward user actions to native methods and catch
 * UnsatisfiedLinkError, so a missing binding only logs. A set of boolean flags is shared state
 * that updateHudVisibility turns into HUD, chat and panel visibility. onCreate builds every
 * overlay before it publishes the instance and starts native initialization, and camera photos are
 * written on a background executor.
 */
package com.syvovik.mobile.game;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvovik.mobile.game.ui.ButtonPanelOverlay;
import com.syvovik.mobile.game.ui.ChatOverlay;
import com.syvovik.mobile.game.ui.CustomKeyboard;
import com.syvovik.mobile.game.ui.GameHudOverlay;
import com.syvovik.mobile.game.ui.HudEditorOverlay;
import com.syvovik.mobile.game.ui.KillListOverlay;
import com.syvovik.mobile.game.ui.LoadingScreen;
import com.syvovik.mobile.game.ui.dialog.DialogManager;
import com.syvovik.mobile.game.ui.tab.Tab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SAMP extends GTASA
		implements CustomKeyboard.InputListener, HeightProvider.HeightListener {
	private static final String TAG = "SAMP";
	/**
	 * Stays null until onCreate assigns it, which happens after the overlays exist but before
	 * native initialization runs, so getInstance returns null before that point.
	 */
	private static SAMP instance=null;
	private Handler mHandler=new Handler();
	private DialogManager mDialog;
	private CustomKeyboard mKeyboard;
	private HeightProvider mHeightProvider;
	private LoadingScreen mLoadingScreen;
	private Tab mTabList;
	private GameHudOverlay mHud;
	private ChatOverlay mChat;
	private KillListOverlay mKillList;
	private ButtonPanelOverlay mButtonPanel;
	private HudEditorOverlay mHudEditor;
	private OnBackInvokedCallback onBackInvokedCallback;
	/**
	 * A single thread runs photo writes one at a time in submission order, off the UI thread, and
	 * onDestroy shuts it down.
	 */
	private final ExecutorService cameraPhotoExecutor = Executors.newSingleThreadExecutor();
	/**
	 * These flags are the inputs of updateHudVisibility, and most writers set them inside
	 * runOnUiThread blocks.
	 */
	private boolean hudSpawned = false;
	private boolean firstPersonButtonVisible = true;
	/**
	 * Default first-person button layout; onCreate applies it to the HUD once the HUD is created,
	 * and setFirstPersonButtonLayout overwrites it so the latest values are kept.
	 */
	private float firstPersonButtonX = 528.0F;
	private float firstPersonButtonY = 84.0F;
	private float firstPersonButtonWidth = 48.0F;
	private float firstPersonButtonHeight = 48.0F;
	private boolean hudTabVisible = false;
	private boolean hudDialogVisible = false;
	private boolean hudPaused = false;
	private boolean hudKeyboardVisible = false;
	/**
	 * Remembers that the last reported height was above 100, so the IME-closed handling in
	 * onHeightChanged runs once per open-to-closed transition.
	 */
	private boolean nativeImeWasVisible = false;
	private boolean hudControlBlocked = false;

	public static SAMP getInstance() {
		return instance;
	}

	/**
	 * An open HUD editor consumes back by itself; otherwise both native hooks run, each in its own
	 * try, so a missing one does not stop the other.
	 */
	private void handleBack() {
		if (mHudEditor != null && mHudEditor.isShowing()) {
			mHudEditor.cancel();
			return;
		}
		try { onNavigationBack();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
		try { onEventBackPressed();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}

	/**
	 * Null or empty input returns before any task is queued, so no file or MediaStore row is
	 * created for it.
	 */
	private void saveCameraPhoto(byte[] jpegBytes) {
		if (jpegBytes == null || jpegBytes.length == 0) return;

		cameraPhotoExecutor.execute(() -> {
			// The millisecond pattern keeps photos taken within the same second from sharing a
			// name, and Locale.US keeps the digits ASCII whatever the device locale.
			String fileName = "GTASA_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
					+ ".jpg";

			// Android Q and later write through MediaStore; older versions write a file into the
			// public Pictures directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				saveCameraPhotoToMediaStore(jpegBytes, fileName);
			} else {
				saveLegacyCameraPhoto(jpegBytes, fileName);
			}
		});
	}

	private void saveCameraPhotoToMediaStore(byte[] jpegBytes, String fileName) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH,
				Environment.DIRECTORY_PICTURES + "/GRAM RP");
		// IS_PENDING 1 keeps the new row hidden from other apps while its bytes are being written;
		// it is reset to 0 only after the stream closes.
		values.put(MediaStore.Images.Media.IS_PENDING, 1);
		Uri photoUri = null;
		try {
			photoUri = getContentResolver().insert(
					MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
					values);
			// A null insert is turned into an exception so that it reaches the shared catch below.
			if (photoUri == null) throw new IllegalStateException("MediaStore insert returned null");

			// Try-with-resources closes the stream before the pending flag is cleared, so the row
			// becomes visible only after its content is complete.
			try (OutputStream output = getContentResolver().openOutputStream(photoUri, "w")) {
				if (output == null) throw new IllegalStateException("Unable to open photo output");
				output.write(jpegBytes);
			}

			// Clearing first makes the update change only IS_PENDING instead of writing the name,
			// type and path again.
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			getContentResolver().update(photoUri, values, null, null);
			Log.i(TAG, "Camera photo saved: " + photoUri);
		} catch (Exception e) {
			Log.e(TAG, "Unable to save camera photo", e);
			// If the row was inserted but a later step failed, it is deleted so an empty pending
			// entry is not left behind.
			if (photoUri != null) {
				try {
					getContentResolver().delete(photoUri, null, null);
				} catch (Exception cleanupError) {
					Log.w(TAG, "Unable to remove incomplete camera photo", cleanupError);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void saveLegacyCameraPhoto(byte[] jpegBytes, String fileName) {
		File picturesDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"GRAM RP");
		// The directory is created only when absent; if creation fails the photo is dropped with
		// an error log.
		if (!picturesDir.exists() && !picturesDir.mkdirs()) {
			Log.e(TAG, "Unable to create camera photo album: " + picturesDir);
			return;
		}

		File photoFile = new File(picturesDir, fileName);
		try (FileOutputStream output = new FileOutputStream(photoFile)) {
			output.write(jpegBytes);
			// Asks the media scanner to index the new file so it shows up in galleries.
			MediaScannerConnection.scanFile(
					this,
					new String[] { photoFile.getAbsolutePath() },
					new String[] { "image/jpeg" },
					null);
			Log.i(TAG, "Camera photo saved: " + photoFile);
		} catch (Exception e) {
			Log.e(TAG, "Unable to save legacy camera photo", e);
			// A file that exists after a failure is treated as partial and removed.
			if (photoFile.exists() && !photoFile.delete()) {
				Log.w(TAG, "Unable to remove incomplete camera photo: " + photoFile);
			}
		}
	}
	/**
	 * The flag is set and the HUD recomputed before the tab list opens, so gameplay overlays hide
	 * first.
	 */
	private void showTab(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mTabList != null) {
					hudTabVisible=true;
					updateHudVisibility();
					mTabList.show(true);
				}
			}
		});
	}
	private void hideTab(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mTabList != null) {
					mTabList.close(SAMP.this, mTabList.getInputLayout(), false);
				}
				// Cleared even when mTabList is null, so a missing tab list cannot leave the HUD
				// hidden.
				hudTabVisible=false;
				updateHudVisibility();
			}
		});
	}
	/**
	 * Adds or updates one row; the call is dropped if the tab list does not exist.
	 */
	private void setTab(final int id, final String name, final int score, final int ping, final int nameColor){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mTabList != null) mTabList.setStat(id,name,score,ping,nameColor);
			}
		});
	}
	private void clearTab(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mTabList != null) mTabList.clearStat();
			}
		});		
	}

	/**
	 * Values are captured as finals and applied on the UI thread; they are discarded while mHud is
	 * null.
	 */
	private void setHudData(final int health, final int armor, final int weaponId, final int ammo,
			final int ammoInClip, final int playerId, final int money, final int wantedLevel,
			final String playerName) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mHud != null) {
					mHud.update(health,armor,weaponId,ammo,ammoInClip,playerId,money,wantedLevel,playerName);
				}
			}
		});
	}

	/**
	 * Spawned is the only flag that must be true for gameplay overlays to show.
	 */
	private void setHudSpawned(final boolean spawned) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudSpawned=spawned;
				updateHudVisibility();
			}
		});
	}

	private void setFirstPersonButtonVisible(final boolean visible) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Stored before the null check so the latest value is kept even while mHud is
				// null.
				firstPersonButtonVisible=visible;
				if (mHud != null) mHud.setFirstPersonButtonVisible(visible);
			}
		});
	}

	private void setFirstPersonButtonLayout(
			final float x,
			final float y,
			final float width,
			final float height) {
		runOnUiThread(() -> {
			firstPersonButtonX = x;
			firstPersonButtonY = y;
			firstPersonButtonWidth = width;
			firstPersonButtonHeight = height;
			if (mHud != null) mHud.setFirstPersonButtonLayout(x,y,width,height);
		});
	}

	private void showChat() {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.show();
			}
		});
	}

	private void hideChat() {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.hide();
			}
		});
	}

	private void clearChat() {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.clear();
			}
		});
	}

	/**
	 * Forwards chat geometry, font size, width scale and line count unchanged to the chat overlay.
	 */
	private void setChatParams(final float x,final float y,final float width,final float height,
			final float fontSize,final float fontScaleWidth,final int lines){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.setChatParams(x,y,width,height,fontSize,fontScaleWidth,lines);
			}
		});
	}

	private void addChatMessage(final String nick, final String message, final int nickColor){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.addChatMessage(nick,message,nickColor);
			}
		});
	}

	private void addKillListEntry(final String killer,final int killerColor,final String victim,
			final int victimColor,final int reason){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mKillList != null) mKillList.addEntry(killer,killerColor,victim,victimColor,reason);
			}
		});
	}

	private void addClientMessage(final String message,final int color){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mChat != null) mChat.addClientMessage(message,color);
			}
		});
	}

	/**
	 * Runs on the caller's thread without posting; setPauseState calls it from the UI thread, and
	 * it notifies native that the tab closed.
	 */
	public void onTabClosedFromUi() {
		hudTabVisible=false;
		updateHudVisibility();
		try { onTabClosed();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}

	public void onPanelButtonFromUi(int buttonId, boolean pressed) {
		// While paused or blocked only releases are forwarded
		if (hudPaused || hudControlBlocked) {
			if (pressed) return;
		}
		try { onPanelButton(buttonId, pressed);
		} catch (UnsatisfiedLinkError e) { Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Clears the dialog flag and unblocks native dialog input before recomputing, so gameplay
	 * overlays can return.
	 */
	public void onDialogClosedFromUi(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudDialogVisible=false;
				setDialogInputBlockedFromUi(false);
				updateHudVisibility();
			}
		});
	}

	private void setDialogInputBlockedFromUi(boolean blocked) {
		try {
			setDialogInputBlocked(blocked);
		} catch (UnsatisfiedLinkError error) {
			Log.e(TAG,"Dialog input bridge is unavailable",error);
		}
	}

	public void onChatTappedFromUi() {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// The pause and block flags are checked when the task runs, not when the tap
				// occurs.
				if (hudPaused || hudControlBlocked) return;
				try { onChatInputRequested();
				} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
				}
			}
		});
	}

	/**
	 * Clears the keyboard flag, calls hideSystemUI, recomputes visibility, then tells native the
	 * keyboard closed.
	 */
	public void onKeyboardHiddenFromUi(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudKeyboardVisible=false;
				hideSystemUI();
				updateHudVisibility();
				try { onKeyboardHidden();
				} catch (UnsatisfiedLinkError e) { Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	public void showDialogKeyboard(final EditText target) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (hudPaused || hudControlBlocked) return;
				hudKeyboardVisible=true;
				hideSystemUI();
				updateHudVisibility();
				if (target == null) return;
				try {
					// Any Throwable from this call is ignored so that the focus request and IME
					// show below still run.
					target.setShowSoftInputOnFocus(true);
				} catch (Throwable ignored) {
				}
				target.requestFocus();
				// The 80 ms delay lets the focus request settle first; the token check skips a
				// view that was detached in the meantime.
				target.postDelayed(() -> {
					InputMethodManager input =
							(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (input != null && target.getWindowToken() != null) {
						input.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 80L);
			}
		});
	}

	/**
	 * Sends button 1 with the dialog's current list item and input text, only while a dialog is
	 * marked shown.
	 */
	public void submitDialogFromKeyboard() {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mDialog != null && mDialog.isShow) {
					mDialog.SendDialogResponse(1, mDialog.mCurrentListitem,
							mDialog.mCurrentInputtext);
				}
			}
		});
	}

	public void onWeaponChangedFromUi() {
		try { onWeaponChanged();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}

	public void onFirstPersonToggleFromUi() {
		try { onToggleFirstPerson();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}

	private void showLoadingScreen(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mLoadingScreen != null) mLoadingScreen.show(null);
			}
		});
	}

	private void hideLoadingScreen(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mLoadingScreen != null) mLoadingScreen.hide();
			}
		});
	}

	private void showHudEditor(){
		runOnUiThread(()->{
			if (mHudEditor != null) mHudEditor.show();
		});
	}

	private void hideHudEditor(){
		runOnUiThread(()->{
			if (mHudEditor != null) mHudEditor.hideFromNative();
		});
	}

	/**
	 * Returns null when the native binding is missing, so callers must handle a null array.
	 */
	public float[] getHudEditorStateFromNative(){
		try {
			return getHudEditorState();
		} catch (UnsatisfiedLinkError error) {
			Log.e(TAG,"HUD editor state bridge is unavailable",error);
			return null;
		}
	}

	public void updateHudEditorStateFromUi(float[] state){
		try {
			updateHudEditorState(state);
		} catch (UnsatisfiedLinkError error) {
			Log.e(TAG,"HUD editor update bridge is unavailable",error);
		}
	}

	public void saveHudEditorFromUi(){
		try {
			saveHudEditor();
		} catch (UnsatisfiedLinkError error) {
			Log.e(TAG,"HUD editor save bridge is unavailable",error);
		}
	}

	public void cancelHudEditorFromUi(){
		try {
			cancelHudEditor();
		} catch (UnsatisfiedLinkError error) {
			Log.e(TAG,"HUD editor cancel bridge is unavailable",error);
		}
	}

	/**
	 * Pausing closes the keyboard, dialog and tab. onTabClosedFromUi recomputes visibility with
	 * hudPaused true, so gameplay is false and chat is hidden too; HUD and panel are also hidden
	 * directly. Resuming reopens the dialog with its old content if isShow is still set, then
	 * recomputes.
	 */
	public void setPauseState(final boolean paused){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudPaused=paused;
				if (paused) {
					hudKeyboardVisible=false;
					if (mKeyboard != null && mKeyboard.IsShowing()) mKeyboard.HideInputLayout();
					// Hides the dialog without resetting it; the resume path restores it only when
					// isShow is still set.
					mDialog.hideWithoutReset();
					if (mTabList != null) {
						mTabList.close(SAMP.this, mTabList.getInputLayout(), false);
					}
					onTabClosedFromUi();
					if (mHud != null) mHud.hide();
					if (mButtonPanel != null) mButtonPanel.hide();
				} else {
					if (mDialog.isShow) mDialog.showWithOldContent();
					updateHudVisibility();
				}
			}
		});
	}

	/**
	 * Blocking closes an open custom keyboard; unblocking does not reopen it.
	 */
	private void setHudControlBlocked(final boolean blocked){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudControlBlocked=blocked;
				if (blocked && mKeyboard != null && mKeyboard.IsShowing()) {
					mKeyboard.HideInputLayout();
				}
				updateHudVisibility();
			}
		});
	}

	/**
	 * Turns Crashlytics collection off, removes the task, then ends the process with
	 * System.exit(0), so nothing after it runs.
	 */
	public void exitGame(){
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
		finishAndRemoveTask();
		System.exit(0);
	}

	/**
	 * The byte arrays are decoded with the platform default charset on the calling thread. Native
	 * dialog input is blocked before the dialog opens.
	 */
	public void showDialog(final int dialogid,final int style,byte[] caption,byte[] info,
			byte[] button1,byte[] button2){
		final String c=new String(caption);
		final String i=new String(info);
		final String b1=new String(button1);
		final String b2=new String(button2);
		runOnUiThread(()->{
			hudDialogVisible=true;
			setDialogInputBlockedFromUi(true);
			mDialog.show(dialogid,style,c,i,b1,b2);
			// While paused the dialog is still loaded but hidden without reset, so setPauseState
			// can show it again on resume.
			if (hudPaused) {
				mDialog.hideWithoutReset();
			} else {
				hideSystemUI();
				updateHudVisibility();
			}
		});
	}

	public void hideDialog(){
		runOnUiThread(()->{
			if (mDialog != null && mDialog.isShow) {
				mDialog.Hide();
			} else {
				hudDialogVisible=false;
				setDialogInputBlockedFromUi(false);
				updateHudVisibility();
			}
		});
	}

	public void showEditObject(){
		Log.d(TAG, "showEditObject() called from native code. Doing nothing.");
	}

	public void hideEditObject(){
		Log.d(TAG, "hideEditObject() called from native code. Doing nothing.");
	}

	/**
	 * Ignored while paused or blocked; otherwise the custom keyboard opens at the chat input's top
	 * pixel, or at 0 when there is no chat overlay.
	 */
	private void showKeyboard(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (hudPaused || hudControlBlocked) return;
				Log.d("AXL","showKeyboard()");
				hudKeyboardVisible=true;
				updateHudVisibility();
				if (mKeyboard != null) {
					int topPx = mChat == null ? 0 : mChat.getInputTopPx();
					mKeyboard.ShowNativeInputLayoutForChat(topPx);
				}
			}
		});
	}
	private void hideKeyboard(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				hudKeyboardVisible=false;
				if (mKeyboard != null) {
					mKeyboard.HideInputLayout();
				}
				updateHudVisibility();
			}
		});
	}

	/**
	 * Dropped while paused or blocked. A null result becomes an empty byte array and any other
	 * text is sent as UTF-8 bytes, so native always receives a non-null array.
	 */
	@Override
	public void OnInputEnd(String result){
		if (hudPaused || hudControlBlocked) return;
		byte[] b;
		if (result==null) b=new byte[0];
		else b=result.getBytes(StandardCharsets.UTF_8);
		try { onInputEnd(b);
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}
	/**
	 * Every Java call site for these methods catches UnsatisfiedLinkError, so a missing symbol is
	 * logged instead of crashing.
	 */
	private native void initializeSAMP();
	private native void setDisplayRefreshRate(float refreshRate);
	@Override
	public native void onEventBackPressed();
	private native void onNavigationBack();
	private native void onInputEnd(byte[]str);
	private native void onTabClosed();
	private native void onPanelButton(int buttonId,boolean pressed);
	private native void onChatInputRequested();
	private native void onKeyboardHidden();
	private native void setDialogInputBlocked(boolean blocked);
	private native void onWeaponChanged();
	private native void onToggleFirstPerson();
	private native float[] getHudEditorState();
	private native void updateHudEditorState(float[] values);
	private native void saveHudEditor();
	private native void cancelHudEditor();

	/**
	 * Order matters here: overlays are built and given the stored first-person state, visibility
	 * is computed with all flags false so gameplay overlays start hidden, back handling is
	 * registered on Android 13 and later, then the loading screen is shown, the instance is
	 * published, and native setup runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i(TAG,"**** onCreate");
		super.onCreate(savedInstanceState);
		mHeightProvider=new HeightProvider(this).setHeightListener(this);
		mDialog=new DialogManager(this);
		mKeyboard=new CustomKeyboard(this);
		mLoadingScreen=new LoadingScreen(this);
		mTabList=new Tab(this);
		mHud=new GameHudOverlay(this);
		mHud.setFirstPersonButtonVisible(firstPersonButtonVisible);
		mHud.setFirstPersonButtonLayout(firstPersonButtonX, firstPersonButtonY, firstPersonButtonWidth, firstPersonButtonHeight);
		mChat=new ChatOverlay(this);
		mKillList=new KillListOverlay(this);
		mButtonPanel=new ButtonPanelOverlay(this);
		mHudEditor=new HudEditorOverlay(this);
		updateHudVisibility();
		View root=findViewById(android.R.id.content);
		// The height provider is attached only when the content root exists.
		if(root != null) mHeightProvider.init(root);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			onBackInvokedCallback = this::handleBack;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					onBackInvokedCallback);
		}
		showLoadingScreen();
		instance = this;
		try { setDisplayRefreshRate(getDisplayRefreshRate());
		} catch (UnsatisfiedLinkError e) { Log.e(TAG, e.getMessage());
		}
		try { initializeSAMP();
		} catch (UnsatisfiedLinkError e) { Log.e(TAG,e.getMessage());
		}
	}

	/**
	 * Uses getDisplay on Android R and later, otherwise the window manager's default display. A
	 * null display, NaN, or a rate below 30 yields 60; for example, 24 becomes 60 and 120 is
	 * returned as 120.
	 */
	private float getDisplayRefreshRate() {
		Display display;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display = getDisplay();
		} else {
			@SuppressWarnings("deprecation")
			Display legacyDisplay = getWindowManager().getDefaultDisplay();
			display = legacyDisplay;
		}
		if (display == null) return 60.0f;
		float reported = display.getRefreshRate();
		if (Float.isNaN(reported) || reported < 30.0f) return 60.0f;
		return reported;
	}

	@Override
	public void onStart(){
		Log.i(TAG,"**** onStart");
		super.onStart();
	}
	@Override
	public void onRestart(){
		Log.i(TAG,"**** onRestart");
		super.onRestart();
	}
	@Override
	public void onResume(){
		Log.i(TAG,"**** onResume");
		super.onResume();
	}
	/**
	 * Routes the system back action through handleBack.
	 */
	@Override
	public void onBackPressed(){
		handleBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns true after handling back so the superclass does not also act on the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onPause(){
		Log.i(TAG,"**** onPause");
		super.onPause();
	}
	@Override
	public void onStop(){
		Log.i(TAG,"**** onStop");
		super.onStop();
	}
	/**
	 * Dismisses the height provider, unregisters the back callback, and shuts down the photo
	 * executor before the superclass teardown. Shutdown accepts no new tasks but lets photo writes
	 * already queued run.
	 */
	@Override
	public void onDestroy(){
		Log.i(TAG,"**** onDestroy");
		if (mHeightProvider != null && mHeightProvider.isShowing()) {
			mHeightProvider.dismiss();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) {
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
			onBackInvokedCallback = null;
		}
		cameraPhotoExecutor.shutdown();
		if (mHudEditor != null) mHudEditor.destroy();
		super.onDestroy();
	}

	@Override
	public void onHeightChanged(int orientation, int height) {
		// A height above 100px is treated as the system IME being open
		if (height > 100) {
			nativeImeWasVisible = true;
		} else if (nativeImeWasVisible) {
			nativeImeWasVisible = false;
			hideSystemUI();
			if ((mDialog == null || !mDialog.isShow) && mKeyboard != null
					&& mKeyboard.IsShowing()) {
				mKeyboard.HideInputLayout();
			}
		}
		// The keyboard and dialog receive every height change, whether or not it is a transition.
		if (mKeyboard != null) mKeyboard.onHeightChanged(height);
		if (mDialog != null) mDialog.onHeightChanged(height);

		// A zero or negative height while a dialog is showing clears the keyboard flag, so the HUD
		// logo can return.
		if (height <= 0 && mDialog != null && mDialog.isShow) {
			hudKeyboardVisible = false;
			updateHudVisibility();
		}
	}

	/**
	 * Gameplay means spawned with tab, dialog, pause and block all off. The HUD logo also needs
	 * the keyboard flag off; for example, spawned with the keyboard open shows HUD, chat and panel
	 * but hides the logo. The kill list is not changed here.
	 */
	private void updateHudVisibility() {
		boolean gameplay = hudSpawned && !hudTabVisible && !hudDialogVisible
				&& !hudPaused && !hudControlBlocked;
		if (mHud != null) {
			mHud.setLogoVisible(gameplay && !hudKeyboardVisible);
			if (gameplay) {
				mHud.show();
			} else {
				mHud.hide();
			}
		}
		if (mChat != null) {
			if (gameplay) mChat.show();
			else mChat.hide();
		}
		if (mButtonPanel != null) {
			if (gameplay) mButtonPanel.show();
			else mButtonPanel.hide();
		}
	}
}
