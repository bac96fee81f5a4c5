/*
 * Shows a full-screen player list panel that combines a search field, a title with a count and a
 * RecyclerView driven by PlayerTabListAdapter. Text typed in the search field becomes the
 * adapter's query, while setRow and clear forward to the adapter and refresh the title. The close
 * button hides the panel and informs the activity when it is a SAMP instance. The root is attached
 * to the content view on the first show and kept afterwards.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

public class PlayerTabListOverlay {
	private final Activity activity;
	private final RecyclerView recycler;
	private final FrameLayout root;
	private final PlayerTabListAdapter adapter;
	private final EditText search;
	private final TextView title;
	private final ImageButton close;

	public PlayerTabListOverlay(Activity activity) {
		this.activity = activity;
		this.root = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.tablist_overlay, null);
		this.recycler = root.findViewById(R.id.tablist_recycler);
		this.title = root.findViewById(R.id.tablist_title);
		this.adapter = new PlayerTabListAdapter();

		recycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
		recycler.setAdapter(adapter);

		search = root.findViewById(R.id.tablist_search);
		close = root.findViewById(R.id.tablist_close);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit filters the list again at once.
				adapter.setQuery(s == null ? "" : s.toString());
			}
		});

		close.setOnClickListener(v -> {
			// The panel starts fading before the activity is informed.
			hide();
			if (activity instanceof SAMP) {
				((SAMP) activity).onTabClosedFromUi();
			}
		});

		root.setVisibility(View.GONE);
		// A clickable root consumes touches, so they don't reach views beneath the open panel.
		root.setClickable(true);
	}

	public void show() {
		if (root.getParent() == null) {
			activity.addContentView(root, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		updateTitle();
		root.setVisibility(View.VISIBLE);
		// Always restarts from alpha 0, even when the panel is already visible.
		root.setAlpha(0f);
		root.animate().alpha(1f).setDuration(220).start();
	}

	public void hide() {
		// Does nothing when already hidden; during a fade the root stays visible, so a second call
		// starts the fade again.
		if (root.getVisibility() != View.VISIBLE) {
			return;
		}
		root.animate().alpha(0f).setDuration(180).withEndAction(() -> root.setVisibility(View.GONE)).start();
	}

	public void clear() {
		adapter.clear();
		// Setting empty text triggers the watcher, which clears the adapter query, so the emptied
		// list is no longer filtered.
		search.setText("");
		updateTitle();
	}

	public void setRow(int id, String name, int score, int ping, int nameColor) {
		adapter.setRow(id, name, score, ping, nameColor);
		updateTitle();
	}

	private void updateTitle() {
		// getItemCount is the filtered count, so with a search query the title shows only the
		// number of matches.
		title.setText("Players: " + adapter.getItemCount());
	}
}
