/*
 * Shows an on-screen text input panel over the activity, either with its own key grid or with the
 * system IME (input method editor), and passes the finished text to the game. The constructor
 * inflates the layout as an extra full-screen content view and wires up the input row, history
 * buttons and outside-touch hiding. The Show methods set the width, anchor and row flags, size the
 * keys, rebuild the key grid and place the panel; HideInputLayout resets all of this. Key presses
 * go through handleKey into mInputEt and are copied to an optional external EditText. Enter either
 * submits a dialog through the SAMP activity or records history and notifies the activity as an
 * InputListener.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomKeyboard {

	/**
	 * The activity passed to the constructor must implement this: OnInputEnd casts mContext to it
	 * with no check, so submitting chat text from any other activity throws ClassCastException.
	 */
	public interface InputListener {
		public void OnInputEnd( String str );
	}

	/**
	 * The LANG key cycles EN to FA and back, and only EN offers a SHIFT key.
	 */
	private enum KeyboardLanguage {
		EN,
		FA
	}

	/**
	 * Pressing the SYMBOLS or EMOJI key a second time while in that mode returns to LETTERS, so
	 * only one non-letter mode is active at a time.
	 */
	private enum KeyboardMode {
		LETTERS,
		SYMBOLS,
		EMOJI
	}

	/**
	 * handleKey branches on this, and rebuildKeyboard uses it to pick the Enter background and the
	 * smaller text of utility keys.
	 */
	private enum KeyType {
		CHAR,
		SHIFT,
		BACKSPACE,
		SPACE,
		ENTER,
		LANG,
		SYMBOLS,
		EMOJI
	}

	/**
	 * weight is the key's share of its row width. For the bottom row the weights add up to 1.2*3 +
	 * 4.0 + 2.0 = 9.6, so SPACE takes 4/9.6, about 42% of the row.
	 */
	private static class KeySpec {
		final String label;
		final KeyType type;
		final float weight;

		KeySpec(String label, KeyType type, float weight) {
			this.label = label;
			this.type = type;
			this.weight = weight;
		}
	}

	/**
	 * Every layout from getCurrentLayout has three character rows plus the bottom row;
	 * applyKeyboardHeightForScreen divides the panel height by this count.
	 */
	private static final int KEYBOARD_ROWS = 4;

	private static final String[] EN_ROW1 = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
	private static final String[] EN_ROW2 = {"a", "s", "d", "f", "g", "h", "j", "k", "l"};
	private static final String[] EN_ROW3 = {"z", "x", "c", "v", "b", "n", "m"};

	/**
	 * The FA rows hold 12, 11 and 9 keys against 10, 9 and 7 for EN, and every key has weight 1.0,
	 * so the Persian keys come out narrower.
	 */
	private static final String[] FA_ROW1 = {"ض", "ص", "ث", "ق", "ف", "غ", "ع", "ه", "خ", "ح", "ج", "چ"};
	private static final String[] FA_ROW2 = {"ش", "س", "ی", "ب", "ل", "ا", "ت", "ن", "م", "ک", "گ"};
	private static final String[] FA_ROW3 = {"ظ", "ط", "ز", "ر", "ذ", "د", "پ", "و", "ژ"};

	private static final String[] SYM_ROW1 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
	private static final String[] SYM_ROW2 = {"@", "#", "$", "%", "&", "*", "-", "_", "+", "(", ")"};
	private static final String[] SYM_ROW3 = {"!", "?", "/", "\\", ":", ";", "'", "\"", ".", ","};

	/**
	 * Some of these labels span more than one code point, for example the heart with a variation
	 * selector; backspace removes one code point per press, so such a key can take two presses to
	 * erase.
	 */
	private static final String[] EMOJI_ROW1 = {"😀", "😂", "😍", "😭", "😡", "😎", "🤔", "😴", "🥳", "🤯"};
	private static final String[] EMOJI_ROW2 = {"👍", "👎", "🙏", "🤝", "💪", "🔥", "💯", "❤️", "💔", "✨"};
	private static final String[] EMOJI_ROW3 = {"🚗", "🏠", "🧭", "📍", "🎯", "🔫", "🚔", "🏁", "🏆", "🎮"};

	private LinearLayout mInputLayout = null;
	private LinearLayout mInputRow = null;
	private LinearLayout mKeyboardContainer = null;
	private EditText mInputEt = null;
	/**
	 * While set, every edit in mInputEt is copied here, and Enter submits a dialog and hides the
	 * panel instead of recording history. HideInputLayout clears it.
	 */
	private EditText mExternalTarget = null;
	private Button mButtonSlash = null;
	private Button mButtonHistoryNext = null;
	private Button mButtonHistoryPrev = null;

	private Activity mContext = null;

	private boolean mIsShowing = false;
	/**
	 * Text kept across a hide and the next show, only when no external target is set.
	 */
	private String mSavedInput = null;

	private final int mMaxHistory = 20;
	/**
	 * Index 0 holds the newest entry and the list never exceeds mMaxHistory entries.
	 */
	private ArrayList <String> mInputHistory = null;
	// 0 means no message, 1+ means n-1 messages prior
	private int mCurrentHistoryMessage = 0;
	/**
	 * Pending reveal posted by showBase. It is cancelled on the next show or hide so a late run
	 * cannot make a hidden panel visible.
	 */
	private Runnable mAnimTask = null;

	private int mInputGapPx = 0;
	private boolean mForceFullWidth = false;
	private boolean mAnchorToBottom = false;
	/**
	 * Starts at -1 so that the first onHeightChanged call after a native show is never skipped,
	 * even for a height of 0.
	 */
	private int mLastImeHeight = -1;
	/**
	 * Chat field geometry worked out once in ShowNativeInputLayoutForChat and reused by
	 * positionNativeChatInput each time the IME height changes.
	 */
	private int mNativeChatTopPx = 0;
	private int mNativeChatLeftPx = 0;
	private int mNativeChatWidthPx = 0;
	private boolean mHideInputRow = false;
	private boolean mUsingNativeKeyboard = false;
	/**
	 * getTargetPanelHeight clamps this ratio; 0.52 equals the bottom-anchored maximum, so a
	 * bottom-anchored panel always gets 52% of the screen height.
	 */
	private float mKeyboardHeightRatio = 0.52f;

	private KeyboardLanguage mLanguage = KeyboardLanguage.EN;
	private KeyboardMode mMode = KeyboardMode.LETTERS;
	private boolean mShift = false;

	private int mKeyGapPx = 0;
	/**
	 * Shared by the key buttons and the input row, and overwritten by the constructor,
	 * updateKeyMetrics, applyKeyboardHeightForScreen and the native chat path.
	 */
	private int mKeyHeightPx = 0;
	private float mKeyTextSizePx = 0;

	private final Typeface mKeyboardTypeface;

	public CustomKeyboard(Activity activityContext) {
		mContext = activityContext;
		Typeface loadedTypeface = null;
		try {
			// If loading the font throws, the typeface stays null and rebuildKeyboard leaves the
			// keys in the default font.
			loadedTypeface = mContext.getResources().getFont( R.font.montserrat_black );
		} catch (Throwable ignored) {
		}
		mKeyboardTypeface = loadedTypeface;
		// Inflated with no parent and then added on top of the existing content at full size, so
		// the outside-touch listener below can see taps anywhere on screen.
		ConstraintLayout layout = (ConstraintLayout) mContext.getLayoutInflater().inflate(R.layout.layout_keyboard, null);
		mContext.addContentView(layout, new ConstraintLayout.LayoutParams(
				ConstraintLayout.LayoutParams.MATCH_PARENT,
				ConstraintLayout.LayoutParams.MATCH_PARENT
		));

		mInputLayout = layout.findViewById(R.id.keyboard_panel);
		mInputRow = layout.findViewById(R.id.main_input);
		mKeyboardContainer = layout.findViewById(R.id.keyboard_container);
		mInputEt = layout.findViewById(R.id.main_et_input);
		mButtonSlash = layout.findViewById(R.id.main_but_input_slash);
		mButtonHistoryPrev = layout.findViewById(R.id.main_but_input_prev);
		mButtonHistoryNext = layout.findViewById(R.id.main_but_input_next);
		mInputLayout.setGravity(Gravity.BOTTOM);

		mInputHistory = new ArrayList <String> ();
		mInputGapPx = dpToPx(2);
		mKeyGapPx = dpToPx(1);
		mKeyHeightPx = dpToPx(52);
		mKeyTextSizePx = spToPx(16);
		// The custom keys supply the input, so focusing the field must not raise the system
		// keyboard; any Throwable from the call is ignored.
		try {
			mInputEt.setShowSoftInputOnFocus(false);
		} catch (Throwable ignored) {
		}

		// While the panel shows, a press outside its on-screen rectangle hides it and consumes the
		// event, and a press inside returns false so the panel's own views handle it. Raw screen
		// coordinates are compared with getLocationOnScreen, and the edges count as inside.
		layout.findViewById(R.id.keyboard_parent).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& mIsShowing
						&& mInputLayout != null) {
					int[] loc = new int[2];
					mInputLayout.getLocationOnScreen(loc);
					float x = event.getRawX();
					float y = event.getRawY();
					if (x >= loc[0] && x <= loc[0] + mInputLayout.getWidth()
							&& y >= loc[1] && y <= loc[1] + mInputLayout.getHeight()) {
						return false;
					}
					HideInputLayout();
					return true;
				}
				return false;
			}
		});

		mButtonSlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				insertText("/");
			}
		});

		mButtonHistoryPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Prev moves toward newer entries, and reaching 0 clears the field. With history
				// ["c","b","a"]: Next shows "c" (1), Next shows "b" (2), Prev shows "c" (1), and
				// Prev again empties the field (0).
				mCurrentHistoryMessage--;
				if( mCurrentHistoryMessage < 0 )
				{
					mCurrentHistoryMessage = 0;
				}
				if( mCurrentHistoryMessage <= 0 )
				{
					mInputEt.setText( "" );
				}
				else
				{
					String str = mInputHistory.get( mCurrentHistoryMessage - 1 );
					mInputEt.setText( str );
					mInputEt.setSelection(mInputEt.getText().length());
				}
			}
		});

		mButtonHistoryNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The step is undone when it would run past the oldest entry. With empty history
				// 1-1 = 0 >= 0, so the cursor returns to 0 and the method exits without touching
				// the field.
				mCurrentHistoryMessage++;
				if( (mCurrentHistoryMessage - 1) >= mInputHistory.size() )
				{
					mCurrentHistoryMessage--;
				}
				if( mCurrentHistoryMessage <= 0 )
				{
					return;
				}
				String str = mInputHistory.get( mCurrentHistoryMessage - 1 );
				mInputEt.setText( str );
				mInputEt.setSelection(mInputEt.getText().length());
			}
		});

		mInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any of these IME actions, or the release of a hardware Enter key, counts as
				// submit, so the field behaves the same whatever action the IME offers.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
					Editable editableInput = mInputEt.getText();
					String inputText = editableInput != null ? editableInput.toString() : "";
					// Dialog path: the target gets the final text, the SAMP activity is asked to
					// submit, and hiding then wipes the field because a target is set. Chat path:
					// the field is emptied before the history and the listener get the text.
					if (mExternalTarget != null) {
						syncExternalTarget();
						if (mContext instanceof SAMP) {
							((SAMP) mContext).submitDialogFromKeyboard();
						}
						HideInputLayout();
					} else {
						mInputEt.setText("");
						OnInputEnd(inputText);
					}
					return true;
				}
				return false;
			}
		});

		// Hiding as the last step of the constructor leaves the panel gone and stores the empty
		// field in mSavedInput. The onHeightChanged call inside returns at once because native
		// mode is off.
		applyInputRowHeight();
		rebuildKeyboard();
		HideInputLayout();
	}

	public boolean IsShowing()
	{
		return mIsShowing;
	}

	/**
	 * Acts only in native IME mode and only when the height differs from the last one. Without
	 * bottom anchoring the chat field is repositioned; otherwise the panel's bottom margin becomes
	 * the IME height minus 18dp of overlap, e.g. IME 800px at density 2 gives 800 - 36 = 764.
	 */
	public void onHeightChanged(int heightPx) {
		if (!mUsingNativeKeyboard || heightPx == mLastImeHeight) {
			return;
		}
		mLastImeHeight = heightPx;
		if (!mAnchorToBottom) {
			positionNativeChatInput( heightPx );
			return;
		}
		int gap = heightPx > 0 ? -dpToPx(18) : 0;
		ViewGroup.LayoutParams params = mInputLayout.getLayoutParams();
		if (params instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
			layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
			layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = heightPx + gap;
			mInputLayout.setLayoutParams(layoutParams);
		} else if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
			marginParams.bottomMargin = heightPx + gap;
			mInputLayout.setLayoutParams(marginParams);
		}
	}

	/**
	 * Plain custom-keyboard mode: clears the full-width, bottom-anchor and hidden-row flags and
	 * leaves placement to the caller, as ShowInputLayoutBelow does.
	 */
	public void ShowInputLayout()
	{
		mForceFullWidth = false;
		mAnchorToBottom = false;
		mHideInputRow = false;
		updateInputRowVisibility();
		showBase();
	}

	/**
	 * System-IME chat mode: hides the key grid, shrinks the row to 26dp with a rounded outlined
	 * background, and centres the field at 82% of the root width. With a root width of 2400,
	 * inputWidth is 1968 and leftPx is 216. A chatTopPx of 0 or less falls back to 24.58% of the
	 * screen height.
	 */
	public void ShowNativeInputLayoutForChat(int chatTopPx) {
		mUsingNativeKeyboard = true;
		mForceFullWidth = false;
		mAnchorToBottom = false;
		mHideInputRow = false;
		mIsShowing = true;
		mLastImeHeight = -1;
		updateInputRowVisibility();
		mKeyboardContainer.setVisibility(View.GONE);
		mButtonHistoryPrev.setVisibility(View.VISIBLE);
		mButtonHistoryNext.setVisibility(View.VISIBLE);
		mButtonSlash.setVisibility(View.VISIBLE);
		mKeyHeightPx = dpToPx(26);
		applyInputRowHeight();
		GradientDrawable bg = new GradientDrawable();
		bg.setColor( Color.argb(238, 12, 16, 22) );
		bg.setStroke( dpToPx(1), Color.rgb(213, 166, 63) );
		bg.setCornerRadius( dpToPx(8) );
		mInputRow.setBackground( bg );
		mInputLayout.setVisibility( View.VISIBLE );
		if( mSavedInput != null ) {
			mInputEt.setText( mSavedInput );
			mInputEt.setSelection( mInputEt.getText().length() );
		}
		try {
			mInputEt.setShowSoftInputOnFocus( true );
		} catch (Throwable ignored) {
		}
		mInputEt.setInputType( InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE );
		mInputRow.setClickable(true);
		mInputEt.setImeOptions( EditorInfo.IME_ACTION_SEND
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN );
		mInputEt.requestFocus();
		int rootWidth = getRootWidth();
		if( rootWidth <= 0 ) {
			rootWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		}
		// The root width falls back to the display width when the root view has not been measured
		// yet.
		int inputWidth = Math.round( rootWidth * 0.82f );
		int leftPx = (rootWidth - inputWidth) / 2;
		int topPx = chatTopPx <= 0
				? Math.round( getEffectiveScreenHeight() * 0.24583334f )
				: chatTopPx;
		mNativeChatLeftPx = leftPx;
		mNativeChatTopPx = topPx + dpToPx( 2 );
		mNativeChatWidthPx = inputWidth;
		positionNativeChatInput( 0 );
		// The IME request is delayed 100ms and skipped when the field has no window token, since
		// showSoftInput needs the field attached to a window.
		mInputEt.postDelayed( () -> {
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
			if( imm != null && mInputEt.getWindowToken() != null ) {
				imm.showSoftInput( mInputEt, InputMethodManager.SHOW_IMPLICIT );
			}
		}, 100 );
	}

	/**
	 * Without an IME the field sits at the stored chat top. With an IME it sits just above it:
	 * screen 1080, IME 500, panel 60 and 6dp = 12px give 1080 - 500 - 60 + 12 = 532. The top is
	 * never less than 4dp, and a height of 0 keeps the panel wrap_content.
	 */
	private void positionNativeChatInput( int keyboardHeightPx ) {
		if( mNativeChatWidthPx <= 0 ) {
			return;
		}
		int top = mNativeChatTopPx;
		if( keyboardHeightPx > 0 ) {
			int screenHeight = getEffectiveScreenHeight();
			// Before the first layout the panel height reads 0, so it is estimated as the key
			// height plus 8dp.
			int panelHeight = mInputLayout.getHeight() > 0 ? mInputLayout.getHeight() : (mKeyHeightPx + dpToPx( 8 ));
			top = screenHeight - keyboardHeightPx - panelHeight + dpToPx( 6 );
		}
		top = Math.max( dpToPx( 4 ), top );
		applyLayoutBounds( mNativeChatLeftPx, top, mNativeChatWidthPx, 0 );
		if( keyboardHeightPx > 0 && mIsShowing ) {
			mInputLayout.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Dialog mode: full width, bottom-anchored, input row hidden. Key heights are worked out for
	 * four rows with no input row; the bounds are applied in a post so the root view has been
	 * measured.
	 */
	public void ShowInputLayoutForDialog()
	{
		mForceFullWidth = true;
		mAnchorToBottom = true;
		mHideInputRow = true;
		updateInputRowVisibility();
		showBase();
		applyKeyboardHeightForScreen( KEYBOARD_ROWS, false );
		applyInputRowHeight();
		rebuildKeyboard();
		mInputLayout.post(() -> {
			int rootWidth = getRootWidth();
			if( rootWidth <= 0 ) {
				rootWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			}
			applyLayoutBounds( 0, 0, rootWidth, 0 );
			mInputLayout.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Chat-at-bottom mode differs from dialog mode in keeping the input row, counting it as a
	 * fifth row for key sizing, and fixing the panel height to getTargetPanelHeight(true) instead
	 * of wrap_content.
	 */
	public void ShowInputLayoutForChatBottom()
	{
		mForceFullWidth = true;
		mAnchorToBottom = true;
		mHideInputRow = false;
		updateInputRowVisibility();
		showBase();
		applyKeyboardHeightForScreen( KEYBOARD_ROWS, true );
		applyInputRowHeight();
		rebuildKeyboard();
		mInputLayout.post(() -> {
			int rootWidth = getRootWidth();
			if( rootWidth <= 0 ) {
				rootWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			}
			applyLayoutBounds( 0, 0, rootWidth, getTargetPanelHeight( true ) );
			mInputLayout.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Common show steps. The panel stays invisible for 60ms while the system keyboard is dismissed
	 * and the layout settles, then a posted task reveals it and refocuses the field.
	 */
	private void showBase()
	{
		mIsShowing = true;

		mInputLayout.setVisibility( View.INVISIBLE );
		mInputEt.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if( inputManager != null && mInputEt.getWindowToken() != null ) {
			inputManager.hideSoftInputFromWindow( mInputEt.getWindowToken(), 0 );
		}

		if( mAnimTask != null )
		{
			mInputLayout.removeCallbacks( mAnimTask );
			mAnimTask = null;
		}

		mAnimTask = new Runnable()
		{
			public void run()
			{
				mInputLayout.setVisibility( View.VISIBLE );

				mInputEt.requestFocus();
			}
		};
		mInputLayout.postDelayed( mAnimTask, 60 );

		// History browsing always restarts from the empty slot. Saved text is restored first, and
		// the external target's text then replaces it when a target is set.
		mCurrentHistoryMessage = 0;
		if( mSavedInput != null )
		{
			mInputEt.setText( mSavedInput );
			mInputEt.setSelection( mInputEt.getText().length() );
		}
		if( mExternalTarget != null )
		{
			Editable text = mExternalTarget.getText();
			if( text != null )
			{
				mInputEt.setText( text );
				mInputEt.setSelection( mInputEt.getText().length() );
			}
		}
	}

	/**
	 * Placement is posted so the anchor has been laid out; its window position becomes the left
	 * margin, and its bottom edge plus mInputGapPx becomes the top margin.
	 */
	public void ShowInputLayoutBelow( View anchorView ) {
		ShowInputLayout();
		if( anchorView == null ) {
			return;
		}
		anchorView.post(() -> {
			int[] loc = new int[2];
			anchorView.getLocationInWindow( loc );
			int leftMargin = loc[0];
			int topMargin = loc[1] + anchorView.getHeight();
			int anchorWidth = anchorView.getWidth();
			applyLayoutBounds( leftMargin, topMargin + mInputGapPx, anchorWidth, 0 );
		});
	}

	/**
	 * bounds holds left, top, width and height, and the panel goes below that box. Key height from
	 * updateKeyMetrics is replaced by the screen-based value whenever the screen height is known,
	 * while the text size passed in is kept for the keys and the input row.
	 */
	public void ShowInputLayoutBelow( int[] bounds, float baseTextSizePx, float edgeHeightPx )
	{
		ShowInputLayout();
		if( bounds == null || bounds.length < 4 ) {
			return;
		}

		int leftMargin = bounds[0];
		int topMargin = bounds[1] + bounds[3] + mInputGapPx;
		int anchorWidth = bounds[2];

		updateKeyMetrics( baseTextSizePx, edgeHeightPx );
		applyKeyboardHeightForScreen( KEYBOARD_ROWS, true );

		if( baseTextSizePx > 0 )
		{
			mInputEt.setTextSize( TypedValue.COMPLEX_UNIT_PX, baseTextSizePx );
			mButtonSlash.setTextSize( TypedValue.COMPLEX_UNIT_PX, baseTextSizePx );
			mButtonHistoryPrev.setTextSize( TypedValue.COMPLEX_UNIT_PX, baseTextSizePx );
			mButtonHistoryNext.setTextSize( TypedValue.COMPLEX_UNIT_PX, baseTextSizePx );
		}

		if( mKeyHeightPx > 0 )
		{
			mInputRow.setMinimumHeight( mKeyHeightPx );
			mInputEt.setMinHeight( mKeyHeightPx );
			mButtonSlash.setMinHeight( mKeyHeightPx );
			mButtonHistoryPrev.setMinHeight( mKeyHeightPx );
			mButtonHistoryNext.setMinHeight( mKeyHeightPx );
		}

		rebuildKeyboard();

		applyLayoutBounds( leftMargin, topMargin, anchorWidth, 0 );
	}

	/**
	 * Places the panel inside a ConstraintLayout parent through constraints and margins, and
	 * resets translation so leftover setX or setY offsets do not stack. For any other parent it
	 * sets the size and then positions with setX and setY. A width of 0 or less keeps the current
	 * width, and a height of 0 or less means wrap_content.
	 */
	private void applyLayoutBounds( int leftMargin, int topMargin, int widthPx, int heightPx )
	{
		int rootWidth = getRootWidth();
		// Full-width mode ignores the left margin and uses the root width, or the requested width
		// while the root is unmeasured.
		int finalLeftMargin = mForceFullWidth ? 0 : leftMargin;
		int finalWidthPx = mForceFullWidth
				? (rootWidth > 0 ? rootWidth : widthPx)
				: widthPx;
		ViewGroup.LayoutParams params = mInputLayout.getLayoutParams();
		if (params instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
			if (finalWidthPx > 0) {
				layoutParams.width = finalWidthPx;
			}
			if (heightPx > 0) {
				layoutParams.height = heightPx;
			} else {
				layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
			}
			layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
			// The end constraint is cleared so the explicit width is used and the panel is not
			// stretched between both parent edges.
			layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
			if (mAnchorToBottom) {
				layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
				layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
				layoutParams.topMargin = 0;
				layoutParams.bottomMargin = 0;
			} else {
				layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
				layoutParams.topMargin = topMargin;
				layoutParams.bottomMargin = 0;
			}
			layoutParams.leftMargin = finalLeftMargin;
			mInputLayout.setLayoutParams(layoutParams);
			mInputLayout.setTranslationX(0);
			mInputLayout.setTranslationY(0);
			return;
		}

		if (params != null) {
			if (finalWidthPx > 0) {
				params.width = finalWidthPx;
			}
			if (heightPx > 0) {
				params.height = heightPx;
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mInputLayout.setLayoutParams(params);
		}

		mInputLayout.setX(finalLeftMargin);
		if (mAnchorToBottom) {
			// The bottom position needs the measured panel height, so it is set in a post: y =
			// root height - panel height, never below 0.
			mInputLayout.post(() -> {
				View rootView = mInputLayout.getRootView();
				int rootHeight = rootView != null ? rootView.getHeight() : 0;
				int panelHeight = mInputLayout.getHeight();
				int bottomInset = rootHeight - panelHeight;
				if (bottomInset < 0) {
					bottomInset = 0;
				}
				mInputLayout.setY(bottomInset);
			});
		} else {
			mInputLayout.setY(topMargin);
		}
	}

	/**
	 * With an external target the field text is discarded because the target already holds it;
	 * otherwise it is saved for the next show. onHeightChanged(0) must run before native mode is
	 * switched off, or it would return early without resetting the chat field position.
	 */
	public void HideInputLayout()
	{
		mCurrentHistoryMessage = 0;
		if( mExternalTarget != null ) {
			mSavedInput = null;
			mInputEt.setText( "" );
		} else if( mInputEt.getEditableText() != null ) {
			mSavedInput = mInputEt.getEditableText().toString();
		}

		if( mAnimTask != null )
		{
			mInputLayout.removeCallbacks( mAnimTask );
			mAnimTask = null;
		}

		// The system keyboard is dismissed through whichever view has focus; when nothing is
		// focused there is no window token to use, so this step is skipped.
		if( mContext.getCurrentFocus() != null ) {
			((InputMethodManager) mContext.getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					mContext.getCurrentFocus().getWindowToken(), 0
			);
		}

		mInputLayout.setVisibility( View.GONE );
		onHeightChanged( 0 );
		mUsingNativeKeyboard = false;
		// Restores what native chat mode hid or restyled, so the next custom show starts from the
		// default look.
		mKeyboardContainer.setVisibility( View.VISIBLE );
		mButtonHistoryPrev.setVisibility( View.VISIBLE );
		mButtonHistoryNext.setVisibility( View.VISIBLE );
		mButtonSlash.setVisibility( View.VISIBLE );
		mInputRow.setBackgroundResource( R.drawable.chat_input_background );
		try {
			mInputEt.setShowSoftInputOnFocus( false );
		} catch (Throwable ignored) {
		}
		mIsShowing = false;
		// The SAMP callback runs while mExternalTarget is still set; the target is cleared only
		// afterwards.
		if( mContext instanceof SAMP ) {
			((SAMP)mContext).onKeyboardHiddenFromUi();
		}
		mExternalTarget = null;
	}

	/**
	 * Empty and repeated strings are recorded too. With 20 entries stored, the last one is removed
	 * before the new one goes in at index 0, so the size stays at 20.
	 */
	private void OnInputEnd( String str )
	{
		// newest message goes first; the oldest is dropped once the history is full
		if( mInputHistory.size() >= mMaxHistory )
		{
			mInputHistory.remove( mInputHistory.size() - 1 );
		}
		mInputHistory.add( 0, str );

		((InputListener)mContext).OnInputEnd( str );
	}

	/**
	 * Call this before a Show method: showBase copies the target's text into the field only when
	 * the target is already set. Soft input is turned off on the target so that focusing it does
	 * not raise the system keyboard.
	 */
	public void setExternalTarget( EditText target ) {
		mExternalTarget = target;
		if( mExternalTarget != null ) {
			try {
				mExternalTarget.setShowSoftInputOnFocus( false );
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Throws away every key view and builds new ones from getCurrentLayout. It runs on each shift,
	 * mode or language change and on each custom show, so key sizes always follow the current
	 * mKeyHeightPx and mKeyTextSizePx.
	 */
	private void rebuildKeyboard() {
		if (mKeyboardContainer == null) {
			return;
		}
		mKeyboardContainer.removeAllViews();
		List<List<KeySpec>> layout = getCurrentLayout();
		for (List<KeySpec> row : layout) {
			LinearLayout rowLayout = new LinearLayout(mContext);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			));
			float weightSum = 0f;
			for (KeySpec key : row) {
				weightSum += key.weight;
			}
			rowLayout.setWeightSum(weightSum);

			for (KeySpec key : row) {
				Button keyButton = new Button(mContext);
				keyButton.setAllCaps(false);
				keyButton.setText(key.label);
				keyButton.setBackgroundResource(
						key.type == KeyType.ENTER
								? R.drawable.chat_input_button_action
								: R.drawable.chat_input_button);
						// The default is 16sp, emoji keys get at least 20sp, and utility keys get
						// 0.5sp less but never under 12sp. At a scale of 2, 16sp is 32px and a
						// utility key gets 31px.
						float keyTextSizePx = mKeyTextSizePx > 0 ? mKeyTextSizePx : spToPx( 16 );
						if( mMode == KeyboardMode.EMOJI ) {
							keyTextSizePx = Math.max( keyTextSizePx, spToPx( 20 ) );
						}
						if (isUtilityKey(key.type)) {
							keyTextSizePx = Math.max(spToPx(12), keyTextSizePx - spToPx(0.5f));
						}
						keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextSizePx);
						keyButton.setTextColor(key.type == KeyType.ENTER ? Color.WHITE : Color.parseColor("#ECFBFF"));
						if (mKeyboardTypeface != null) {
							keyButton.setTypeface(mKeyboardTypeface);
						}
				// Button's default minimum height would override a smaller fixed key height, so
				// both minimums are cleared.
				if( mKeyHeightPx > 0 ) {
					keyButton.setMinHeight( 0 );
					keyButton.setMinimumHeight( 0 );
				}
				int horizontalPadding = dpToPx(3);
				int verticalPadding = dpToPx(2);
				keyButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0,
						mKeyHeightPx > 0 ? mKeyHeightPx : ViewGroup.LayoutParams.WRAP_CONTENT,
						key.weight
				);
				// Each side takes half the gap, so neighbouring keys end up mKeyGapPx apart; with
				// 1dp = 2px each side gets 1px.
				int gap = mKeyGapPx / 2;
				params.setMargins(gap, 0, gap, 0);
				keyButton.setLayoutParams(params);
				keyButton.setOnClickListener(view -> handleKey(key));
				rowLayout.addView(keyButton);
			}

			mKeyboardContainer.addView(rowLayout);
		}
	}

	/**
	 * Shift works once: typing a letter turns it off and rebuilds the keys in lower case. ENTER
	 * follows the same two paths as the editor action listener.
	 */
	private void handleKey(KeySpec key) {
		switch (key.type) {
			case CHAR:
				insertText(key.label);
				if (mShift) {
					mShift = false;
					rebuildKeyboard();
				}
				break;
			case SHIFT:
				if (supportsShift()) {
					mShift = !mShift;
					rebuildKeyboard();
				}
				break;
			case BACKSPACE:
				deletePreviousChar();
				break;
			case SPACE:
				insertText(" ");
				break;
			case ENTER:
					Editable editableInput = mInputEt.getText();
					String inputText = editableInput != null ? editableInput.toString() : "";
					if( mExternalTarget != null ) {
						syncExternalTarget();
						if( mContext instanceof SAMP ) {
							((SAMP) mContext).submitDialogFromKeyboard();
						}
						HideInputLayout();
						break;
					}
					mInputEt.setText("");
					OnInputEnd( inputText );
					break;
				case LANG:
					cycleLanguage();
					rebuildKeyboard();
					break;
				case SYMBOLS:
					toggleSymbols();
					rebuildKeyboard();
					break;
				case EMOJI:
					toggleEmoji();
					rebuildKeyboard();
					break;
				default:
					break;
			}
		}

	/**
	 * Replaces the current selection, or inserts at the caret, and moves the caret past the new
	 * text. With "hello" and "ll" selected (2 to 4), inserting "/" gives "he/o" with the caret at
	 * 3. A negative selection, meaning no cursor, is treated as position 0.
	 */
	private void insertText( String text ) {
		if (text == null) {
			return;
		}
		Editable editable = mInputEt.getText();
		if (editable == null) {
			return;
		}
		int start = Math.max(mInputEt.getSelectionStart(), 0);
		int end = Math.max(mInputEt.getSelectionEnd(), 0);
		int leftIndex = Math.min(start, end);
		int rightIndex = Math.max(start, end);
		editable.replace(leftIndex, rightIndex, text);
		int newPos = leftIndex + text.length();
		mInputEt.setSelection(newPos);
		syncExternalTarget();
	}

	/**
	 * A selection is deleted in one step. Otherwise one code point before the caret is removed, so
	 * a character stored as a surrogate pair goes as a whole, and nothing happens at position 0.
	 */
	private void deletePreviousChar() {
		Editable editable = mInputEt.getText();
		if (editable == null) {
			return;
		}
		int start = mInputEt.getSelectionStart();
		int end = mInputEt.getSelectionEnd();
		if (start < 0 || end < 0) {
			return;
		}
		if (start != end) {
			editable.delete(Math.min(start, end), Math.max(start, end));
			syncExternalTarget();
			return;
		}
		if (start == 0) {
			return;
		}
		int deleteStart = Character.offsetByCodePoints(editable, start, -1);
		editable.delete(deleteStart, start);
		syncExternalTarget();
	}

	/**
	 * Overwrites the whole target text on each edit and puts its caret at the end, so the target
	 * always mirrors the field.
	 */
	private void syncExternalTarget() {
		if( mExternalTarget == null ) {
			return;
		}
		Editable editable = mInputEt.getText();
		if( editable == null ) {
			mExternalTarget.setText( "" );
			return;
		}
		String value = editable.toString();
		mExternalTarget.setText( value );
		mExternalTarget.setSelection( value.length() );
	}

	/**
	 * Switching language also turns off shift and returns to letters, so the new language's letter
	 * keys show at once.
	 */
	private void cycleLanguage() {
		switch (mLanguage) {
			case EN:
				mLanguage = KeyboardLanguage.FA;
				break;
			case FA:
			default:
				mLanguage = KeyboardLanguage.EN;
				break;
		}
		mShift = false;
		mMode = KeyboardMode.LETTERS;
	}

	private void toggleSymbols() {
		if (mMode == KeyboardMode.SYMBOLS) {
			mMode = KeyboardMode.LETTERS;
		} else {
			mMode = KeyboardMode.SYMBOLS;
		}
		mShift = false;
	}

	private void toggleEmoji() {
		if (mMode == KeyboardMode.EMOJI) {
			mMode = KeyboardMode.LETTERS;
		} else {
			mMode = KeyboardMode.EMOJI;
		}
		mShift = false;
	}

	/**
	 * Persian letters have no case and the other modes are not letters, so SHIFT only toggles in
	 * English letter mode.
	 */
	private boolean supportsShift() {
		return mMode == KeyboardMode.LETTERS && mLanguage == KeyboardLanguage.EN;
	}

	/**
	 * Symbol and emoji modes take precedence over language; the language only picks between the
	 * two letter layouts.
	 */
	private List<List<KeySpec>> getCurrentLayout() {
		if (mMode == KeyboardMode.EMOJI) {
			return buildEmojiLayout();
		}
		if (mMode == KeyboardMode.SYMBOLS) {
			return buildSymbolsLayout();
		}
		switch (mLanguage) {
			case FA:
				return buildLetterLayout(FA_ROW1, FA_ROW2, FA_ROW3, false, null);
			case EN:
			default:
				return buildLetterLayout(EN_ROW1, EN_ROW2, EN_ROW3, true, Locale.ENGLISH);
		}
	}

	private List<List<KeySpec>> buildSymbolsLayout() {
		List<List<KeySpec>> rows = new ArrayList<>();
		rows.add(buildCharRow(SYM_ROW1));
		rows.add(buildCharRow(SYM_ROW2));

		// Copied into a new list so that DEL can be appended after the symbol keys.
		List<KeySpec> row3 = new ArrayList<>(buildCharRow(SYM_ROW3));
		row3.add(new KeySpec("DEL", KeyType.BACKSPACE, 1.4f));
		rows.add(row3);

		rows.add(buildBottomRow());
		return rows;
	}

	private List<List<KeySpec>> buildEmojiLayout() {
		List<List<KeySpec>> rows = new ArrayList<>();
		rows.add(buildCharRow(EMOJI_ROW1));
		rows.add(buildCharRow(EMOJI_ROW2));
		rows.add(buildCharRow(EMOJI_ROW3));
		rows.add(buildBottomRow());
		return rows;
	}

	private List<List<KeySpec>> buildLetterLayout(
			String[] row1,
			String[] row2,
			String[] row3,
			boolean includeShift,
			Locale upperLocale ) {
		List<List<KeySpec>> rows = new ArrayList<>();
		rows.add(buildCharRow(applyShift(row1, upperLocale)));
		rows.add(buildCharRow(applyShift(row2, upperLocale)));

		List<KeySpec> thirdRow = new ArrayList<>();
		if (includeShift) {
			thirdRow.add(new KeySpec("SHIFT", KeyType.SHIFT, 1.4f));
		}
		for (String key : applyShift(row3, upperLocale)) {
			thirdRow.add(new KeySpec(key, KeyType.CHAR, 1.0f));
		}
		thirdRow.add(new KeySpec("DEL", KeyType.BACKSPACE, 1.4f));
		rows.add(thirdRow);

		rows.add(buildBottomRow());
		return rows;
	}

	private List<KeySpec> buildCharRow(String[] keys) {
		List<KeySpec> row = new ArrayList<>();
		for (String key : keys) {
			row.add(new KeySpec(key, KeyType.CHAR, 1.0f));
		}
		return row;
	}

	/**
	 * The mode keys show "ABC" while their own mode is active, to show that pressing them returns
	 * to letters.
	 */
	private List<KeySpec> buildBottomRow() {
		List<KeySpec> row = new ArrayList<>();
		String symbolsKey = mMode == KeyboardMode.SYMBOLS ? "ABC" : "123";
		String emojiKey = mMode == KeyboardMode.EMOJI ? "ABC" : "😊";
		row.add(new KeySpec(symbolsKey, KeyType.SYMBOLS, 1.2f));
		row.add(new KeySpec(emojiKey, KeyType.EMOJI, 1.2f));
		row.add(new KeySpec(languageLabel(), KeyType.LANG, 1.2f));
		row.add(new KeySpec("SPACE", KeyType.SPACE, 4.0f));
		row.add(new KeySpec("SEND", KeyType.ENTER, 2.0f));
		return row;
	}

	private String languageLabel() {
		switch (mLanguage) {
			case FA:
				return "FA";
			case EN:
			default:
				return "EN";
		}
	}

	/**
	 * Unshifted, or with no locale as for FA, the same array is returned; otherwise a new
	 * upper-cased copy is made, leaving the constant rows unchanged.
	 */
	private String[] applyShift(String[] keys, Locale upperLocale) {
		if (!mShift || upperLocale == null) {
			return keys;
		}
		String[] shifted = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			shifted[i] = keys[i].toUpperCase(upperLocale);
		}
		return shifted;
	}

	private boolean isUtilityKey(KeyType type) {
		return type == KeyType.SHIFT
				|| type == KeyType.BACKSPACE
				|| type == KeyType.LANG
				|| type == KeyType.SYMBOLS
				|| type == KeyType.EMOJI;
	}

	/**
	 * Key height is the edge height, or the text size when no edge height is given, plus 8dp. With
	 * an edge of 40px and 8dp = 16px, that gives 56px.
	 */
	private void updateKeyMetrics(float textSizePx, float edgeHeightPx) {
		if (textSizePx > 0) {
			mKeyTextSizePx = textSizePx;
		}
		float fallbackSize = mKeyTextSizePx > 0 ? mKeyTextSizePx : spToPx(14);
		float baseHeight = edgeHeightPx > 0 ? edgeHeightPx : fallbackSize;
		mKeyHeightPx = Math.round(baseHeight) + dpToPx(8);
	}

	/**
	 * Returns 0 before the first layout; callers then fall back to the display width.
	 */
	private int getRootWidth() {
		View root = mInputLayout.getRootView();
		if (root != null) {
			return root.getWidth();
		}
		return 0;
	}

	private int getRootHeight() {
		View root = mInputLayout.getRootView();
		if (root != null) {
			return root.getHeight();
		}
		return 0;
	}

	private int getEffectiveScreenHeight() {
		int rootHeight = getRootHeight();
		if( rootHeight > 0 ) {
			return rootHeight;
		}
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Clamps the ratio to 32 to 52% of the screen when bottom-anchored and 27 to 44% otherwise.
	 * With a 1080px screen the bottom-anchored result is 562 (the max), and the other case gives
	 * 475 (its max).
	 */
	private int getTargetPanelHeight( boolean bottomAnchor ) {
		int screenHeight = getEffectiveScreenHeight();
		if( screenHeight <= 0 ) {
			return 0;
		}
		int desired = Math.round( screenHeight * mKeyboardHeightRatio );
		int min = Math.round( screenHeight * ( bottomAnchor ? 0.32f : 0.27f ) );
		int max = Math.round( screenHeight * ( bottomAnchor ? 0.52f : 0.44f ) );
		if( desired < min ) {
			return min;
		}
		if( desired > max ) {
			return max;
		}
		return desired;
	}

	/**
	 * Gives the input row and each of its children the key height exactly, clearing their minimums
	 * so they can be shorter than the platform defaults. Does nothing while the key height is
	 * unset.
	 */
	private void applyInputRowHeight() {
		if( mKeyHeightPx <= 0 ) {
			return;
		}
		if( mInputRow != null ) {
			ViewGroup.LayoutParams params = mInputRow.getLayoutParams();
			if( params != null ) {
				params.height = mKeyHeightPx;
				mInputRow.setLayoutParams( params );
			}
			mInputRow.setMinimumHeight( 0 );
		}
		if( mInputEt != null ) {
			ViewGroup.LayoutParams inputParams = mInputEt.getLayoutParams();
			if( inputParams != null ) {
				inputParams.height = mKeyHeightPx;
				mInputEt.setLayoutParams( inputParams );
			}
			mInputEt.setMinHeight( 0 );
			mInputEt.setMinimumHeight( 0 );
		}
		if( mButtonSlash != null ) {
			ViewGroup.LayoutParams slashParams = mButtonSlash.getLayoutParams();
			if( slashParams != null ) {
				slashParams.height = mKeyHeightPx;
				mButtonSlash.setLayoutParams( slashParams );
			}
			mButtonSlash.setMinHeight( 0 );
			mButtonSlash.setMinimumHeight( 0 );
		}
		if( mButtonHistoryPrev != null ) {
			ViewGroup.LayoutParams prevParams = mButtonHistoryPrev.getLayoutParams();
			if( prevParams != null ) {
				prevParams.height = mKeyHeightPx;
				mButtonHistoryPrev.setLayoutParams( prevParams );
			}
			mButtonHistoryPrev.setMinHeight( 0 );
			mButtonHistoryPrev.setMinimumHeight( 0 );
		}
		if( mButtonHistoryNext != null ) {
			ViewGroup.LayoutParams nextParams = mButtonHistoryNext.getLayoutParams();
			if( nextParams != null ) {
				nextParams.height = mKeyHeightPx;
				mButtonHistoryNext.setLayoutParams( nextParams );
			}
			mButtonHistoryNext.setMinHeight( 0 );
			mButtonHistoryNext.setMinimumHeight( 0 );
		}
	}

	/**
	 * Key height = (panel height less 8%) divided by the rows, clamped to 4.5 to 10% of the
	 * screen. With a 1080px screen in chat-bottom mode: 562 - 45 = 517 over 5 rows gives 103. In
	 * dialog mode: 475 - 38 = 437 over 4 rows gives 109, clamped to 108.
	 */
	private void applyKeyboardHeightForScreen( int keyRows, boolean includeInputRow ) {
		if( keyRows <= 0 ) {
			return;
		}
		int panelHeight = getTargetPanelHeight( includeInputRow );
		if( panelHeight <= 0 ) {
			return;
		}
		int screenHeight = getEffectiveScreenHeight();
		if( screenHeight <= 0 ) {
			return;
		}
		int rows = keyRows + ( includeInputRow ? 1 : 0 );
		int usableHeight = panelHeight - Math.round( panelHeight * 0.08f );
		if( usableHeight <= 0 ) {
			return;
		}
		int computedHeight = Math.max( 1, usableHeight / rows );
		int minHeight = Math.round( screenHeight * 0.045f );
		int maxHeight = Math.round( screenHeight * 0.100f );
		if( computedHeight < minHeight ) {
			computedHeight = minHeight;
		} else if( computedHeight > maxHeight ) {
			computedHeight = maxHeight;
		}
		mKeyHeightPx = computedHeight;
	}

	private void updateInputRowVisibility() {
		if( mInputRow == null ) {
			return;
		}
		// GONE rather than INVISIBLE, so a hidden row also gives up its height.
		mInputRow.setVisibility( mHideInputRow ? View.GONE : View.VISIBLE );
	}

	/**
	 * Rounded to whole pixels for margins and sizes.
	 */
	private int dpToPx(float dp) {
		return Math.round(
				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						dp,
						mContext.getResources().getDisplayMetrics()
				)
		);
	}

	/**
	 * Left unrounded and scaled by the user's font scale, for text sizes.
	 */
	private float spToPx(float sp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				sp,
				mContext.getResources().getDisplayMetrics()
		);
	}
}
