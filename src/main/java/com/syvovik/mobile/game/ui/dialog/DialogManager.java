/*
 * Shows one server dialog at a time over the activity and sends the player's answer to native
 * code. show() fills the caption, text, input field and row list for the given style and resets
 * the selection. A row tap or typing updates mCurrentListitem and mCurrentInputtext, and either
 * button sends them with the dialog id through sendDialogResponse; Hide() then tells the activity.
 * onHeightChanged shifts the panel above the keyboard, and hideWithoutReset and showWithOldContent
 * hide and re-show the same content.
 */
package com.syvovik.mobile.game.ui.dialog;

import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;
import com.syvovik.mobile.game.ui.ChatOverlay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Server dialogs in the styles the native client sends: 0 message, 1 input, 2 list, 3 password,
 * 4 tablist and 5 tablist with a header line. The view is added over the content on the first
 * show().
 */
public class DialogManager {
	private static final String TAG = "DialogManager";
	private static final int TEXT_COLOR = 0xFFFFFFFF;
	private static final int SELECTED_ROW_COLOR = 0x668A6A2A;

	/**
	 * show() sets it and Hide() clears it; hideWithoutReset leaves it as it is.
	 */
	public boolean isShow = false;
	/**
	 * -1 means no row is selected; message and input dialogs send it unchanged.
	 */
	public int mCurrentListitem = -1;
	/**
	 * Mirrors the input field through the text watcher, but selecting a list row overwrites it
	 * with that row's first column.
	 */
	public String mCurrentInputtext = "";

	private final SAMP mActivity;
	private final View mRoot;
	private final View mPanel;
	private final TextView mCaption;
	private final TextView mText;
	private final View mTextLayout;
	private final EditText mInput;
	private final View mHeaderRow;
	private final TextView[] mHeaderFields;
	private final RecyclerView mList;
	private final View mButtonNegative;
	private final TextView mButtonPositiveText;
	private final TextView mButtonNegativeText;
	private final List<String[]> mRows = new ArrayList<>();
	private final RowAdapter mAdapter = new RowAdapter();
	/**
	 * Sent back unchanged with every response.
	 */
	private int mDialogId;

	public DialogManager(SAMP activity) {
		mActivity = activity;
		mRoot = activity.getLayoutInflater().inflate(R.layout.dialog, null);
		mPanel = mRoot.findViewById(R.id.dialog);
		mCaption = mRoot.findViewById(R.id.dialog_caption);
		mText = mRoot.findViewById(R.id.dialog_text);
		mTextLayout = mRoot.findViewById(R.id.dialog_text_layout);
		mInput = mRoot.findViewById(R.id.dialog_input);
		mHeaderRow = mRoot.findViewById(R.id.dialog_tablist_row);
		mHeaderFields = fields(mRoot, R.id.dialog_field1, R.id.dialog_field2, R.id.dialog_field3, R.id.dialog_field4);
		mList = mRoot.findViewById(R.id.dialog_list_recycler);
		mButtonNegative = mRoot.findViewById(R.id.button_negative);
		mButtonPositiveText = mRoot.findViewById(R.id.button_positive_text);
		mButtonNegativeText = mRoot.findViewById(R.id.button_negative_text);
		mList.setLayoutManager(new LinearLayoutManager(activity));
		mList.setAdapter(mAdapter);
		mRoot.setVisibility(View.GONE);

		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				mCurrentInputtext = s.toString();
			}
		});
		mInput.setOnTouchListener((v, event) -> {
			// Returning false lets the EditText still handle the touch itself, so focus and cursor
			// placement keep working.
			if (event.getAction() == MotionEvent.ACTION_UP) mActivity.showDialogKeyboard(mInput);
			return false;
		});
		mInput.setOnEditorActionListener((v, actionId, event) -> {
			// Only the Done action submits; other actions return false and fall through to default
			// handling.
			if (actionId != EditorInfo.IME_ACTION_DONE) return false;
			mActivity.submitDialogFromKeyboard();
			return true;
		});
		// Button one answers 1 and button two answers 0, each with the current row and text.
		mRoot.findViewById(R.id.button_positive).setOnClickListener(
				v -> SendDialogResponse(1, mCurrentListitem, mCurrentInputtext));
		mButtonNegative.setOnClickListener(
				v -> SendDialogResponse(0, mCurrentListitem, mCurrentInputtext));
	}

	public void show(int dialogId, int style, String caption, String info, String button1, String button2) {
		// The view is attached on the first show only; later calls reuse it.
		if (mRoot.getParent() == null) {
			mActivity.addContentView(mRoot, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mDialogId = dialogId;
		mCurrentListitem = -1;
		mCaption.setText(colored(caption));

		// Styles 0, 1 and 3 show info as text; list styles show it as rows instead.
		boolean message = style == 0 || style == 1 || style == 3;
		mTextLayout.setVisibility(message ? View.VISIBLE : View.GONE);
		mText.setText(message ? colored(info) : "");
		mInput.setVisibility(style == 1 || style == 3 ? View.VISIBLE : View.GONE);
		mInput.setInputType(style == 3
				? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_CLASS_TEXT);
		// The text watcher resets mCurrentInputtext to "".
		mInput.setText("");

		// Each line of info is a row; tablist rows hold up to four tab-separated columns.
		mRows.clear();
		// String.split drops trailing empty strings, so a final newline adds no empty row, but an
		// empty info still yields one empty row.
		if (style == 2 || style == 4 || style == 5) {
			for (String line : info.split("\n")) {
				mRows.add(style == 2 ? new String[] { line } : line.split("\t"));
			}
		}
		// For style 5, lines Item/Price, Gun/$500 and Bat/$20 give an Item/Price header and two
		// selectable rows.
		boolean header = style == 5 && !mRows.isEmpty();
		mHeaderRow.setVisibility(header ? View.VISIBLE : View.GONE);
		if (header) bindColumns(mHeaderFields, mRows.remove(0));
		mList.setVisibility(mRows.isEmpty() ? View.GONE : View.VISIBLE);
		// A list opens with its first row selected, as a tap on it would select it.
		if (!mRows.isEmpty()) selectRow(0);
		// Redraws every row so the new content and the highlight on row 0 appear.
		mAdapter.notifyDataSetChanged();

		mButtonPositiveText.setText(colored(button1));
		mButtonNegativeText.setText(colored(button2));
		// An empty second label hides that button, leaving a one-button dialog.
		mButtonNegative.setVisibility(button2.isEmpty() ? View.GONE : View.VISIBLE);

		// Clears any shift left over from a keyboard shown with the previous dialog.
		mPanel.setTranslationY(0f);
		mRoot.setVisibility(View.VISIBLE);
		isShow = true;
	}

	public void Hide() {
		mRoot.setVisibility(View.GONE);
		isShow = false;
		// Also runs after every response, because SendDialogResponse ends by calling Hide().
		mActivity.onDialogClosedFromUi();
	}

	/**
	 * Hides the view only: isShow and the content stay for showWithOldContent().
	 */
	public void hideWithoutReset() {
		mRoot.setVisibility(View.GONE);
	}

	public void showWithOldContent() {
		mRoot.setVisibility(View.VISIBLE);
	}

	public void SendDialogResponse(int button, int listItem, String inputText) {
		// The text goes to native code as UTF-8 bytes; if the native method is not linked, the
		// error is only logged and the dialog still closes.
		try { sendDialogResponse(button, mDialogId, listItem, inputText.getBytes(StandardCharsets.UTF_8));
		} catch (UnsatisfiedLinkError e) { Log.e(TAG, e.getMessage());
		}
		Hide();
	}

	/**
	 * Moves the dialog up so the input stays above a system keyboard of this height, and back
	 * when the height is 0.
	 */
	public void onHeightChanged(int height) {
		if (!isShow) return;
		int[] location = new int[2];
		mInput.getLocationInWindow(location);
		// Subtracting the current translation gives the input's unshifted bottom, so repeated
		// calls don't add up.
		float inputBottom = location[1] - mPanel.getTranslationY() + mInput.getHeight();
		float keyboardTop = mRoot.getHeight() - height;
		// Example: a root 720 high and a keyboard of 300 put the keyboard top at 420; an input
		// ending at 500 moves the panel by -80, while one ending at 400 leaves it at 0, since the
		// shift never goes downward.
		mPanel.setTranslationY(height > 0 ? Math.min(0f, keyboardTop - inputBottom) : 0f);
	}

	/**
	 * {RRGGBB} codes are parsed line by line, since the chat's parser keeps a message on one line.
	 */
	private static CharSequence colored(String text) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		// The -1 limit keeps trailing empty lines, so text ending in a newline keeps that newline.
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) out.append('\n');
			// Each line starts again from the white default colour.
			out.append(ChatOverlay.parseInlineColors(lines[i], TEXT_COLOR));
		}
		return out;
	}

	/**
	 * The selected row's first column, without colour codes, is the response's input.
	 */
	private void selectRow(int position) {
		mCurrentListitem = position;
		// Example: a row {00FF00}two at position 1 sets item 1 and text two.
		mCurrentInputtext = ChatOverlay.parseInlineColors(mRows.get(position)[0], TEXT_COLOR).toString();
	}

	private static TextView[] fields(View parent, int... ids) {
		TextView[] views = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++) views[i] = parent.findViewById(ids[i]);
		return views;
	}

	private static void bindColumns(TextView[] views, String[] columns) {
		// Header and rows have four fields each; extra columns are dropped, and unused fields are
		// hidden and emptied so a recycled row keeps no old text.
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(i < columns.length ? View.VISIBLE : View.GONE);
			views[i].setText(i < columns.length ? colored(columns[i]) : "");
		}
	}

	private native void sendDialogResponse(int button, int dialogId, int listItem, byte[] inputText);

	private static class RowHolder extends RecyclerView.ViewHolder {
		final TextView[] fields;

		RowHolder(View item) {
			super(item);
			fields = fields(item, R.id.item_field1, R.id.item_field2, R.id.item_field3, R.id.item_field4);
		}
	}

	private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.dialog_item, parent, false));
			holder.itemView.setOnClickListener(v -> {
				// The holder's position is read at tap time, and the full refresh moves the
				// highlight to the new row.
				selectRow(holder.getAdapterPosition());
				notifyDataSetChanged();
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RowHolder holder, int position) {
			bindColumns(holder.fields, mRows.get(position));
			// Colour 0 clears the highlight from a recycled row.
			holder.itemView.setBackgroundColor(position == mCurrentListitem ? SELECTED_ROW_COLOR : 0);
		}

		@Override
		public int getItemCount() {
			return mRows.size();
		}
	}
}
