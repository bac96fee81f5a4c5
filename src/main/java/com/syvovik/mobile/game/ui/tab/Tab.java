/*
 * Builds a player-list overlay on top of the activity's content, with a search box, an online
 * counter and a close button. The rows live in mPlayerData, which each TabAdapter shares by
 * reference. setStat adds or updates rows and clearStat empties them; the list only redraws when
 * the adapter made by the latest show is the one attached to the RecyclerView. show creates a
 * fresh adapter over the same list, resets the search and reveals the layout. close hides the
 * keyboard and the layout, optionally notifies a SAMP activity, and empties the list.
 */
package com.syvovik.mobile.game.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;
import com.syvovik.mobile.launcher.util.LinearLayoutManagerWrapper;
import com.syvovik.mobile.launcher.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Tab {
    /**
     * Passed by reference to every TabAdapter as its full row list, so edits here reach the screen
     * only after that adapter rebuilds its visible rows.
     */
    public List<PlayerData> mPlayerData;
    public RecyclerView mPlayersList;
    public Activity activity;
    /**
     * Replaced on every show; the one created in the constructor is never attached to
     * mPlayersList, so setStat and clearStat made before the first show only change data.
     */
    private TabAdapter mTabAdapter;
    public ImageView mClearImg;
    public ImageView mSearchImg;
    public TextView mOnline;
    public EditText mSearch;

    public ConstraintLayout mInputLayout;

    public Tab(Activity activity) {
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent and added over the activity's existing content at full size, so
        // the tab overlays the current screen.
        final View view = inflater.inflate(R.layout.tab, null);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mInputLayout = view.findViewById(R.id.tab_main);

        mSearch = view.findViewById(R.id.searchInput);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Before the first show this filters the unattached constructor adapter, so
                // nothing visible changes.
                mTabAdapter.setQuery(s);
                setVisibleIconInSearchView(s.toString());

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        mSearchImg = view.findViewById(R.id.goSearchButton);
        mClearImg = view.findViewById(R.id.clearSearchButton);

        mClearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditText(v);
            }
        });

        // The search icon clears the text as well, just like the clear icon.
        mSearchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditText(v);
            }
        });

        mOnline = view.findViewById(R.id.total_players);
        mPlayersList = view.findViewById(R.id.recycle);
        mPlayerData = new ArrayList<>();
        mTabAdapter = new TabAdapter(mPlayerData);

        Button buttonClose = view.findViewById(R.id.closeButton);
        buttonClose.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_click));
            close(activity, v);
        });

        // Hidden as soon as it is built; show must be called to reveal it.
        Util.HideLayout(mInputLayout, false);
    }

    public void clearEditText(View v) {
        mSearch.setText("");
        setVisibleIconInSearchView("");
    }

    public void close(Activity activity, View view) {
        close(activity, view, true);
    }

    /**
     * Passing false skips the SAMP callback, for a caller that closes the tab itself and must not
     * be told about it again.
     */
    public void close(Activity activity, View view, boolean notifyInputHandler) {
        // Hiding the keyboard needs a window token from an attached view; a null or detached view
        // skips this step.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        Util.HideLayout(mInputLayout, true);
        if (notifyInputHandler && activity instanceof SAMP) {
            ((SAMP) activity).onTabClosedFromUi();
        }
        // Rows are dropped on every close, so the next show starts empty unless setStat is called
        // again.
        mPlayerData.clear();
        // Refreshes whichever adapter is attached rather than mTabAdapter; before any show nothing
        // is attached and no refresh happens.
        TabAdapter adapter = (TabAdapter) mPlayersList.getAdapter();
        if (adapter != null) adapter.refresh();
    }

    public void clearStat() {
        mPlayerData.clear();
        if (isAdapterAttached()) {
            mTabAdapter.refresh();
            updateOnlineCount();
        }
    }

    public void setStat(Integer playerId, String playerName, Integer level, Integer ping) {
        setStat(playerId, playerName, level, ping, 0);
    }

    /**
     * Updates the entry with this id or adds a new one.
     * A null playerId throws NullPointerException when it is unboxed.
     */
    public void setStat(Integer playerId, String playerName, Integer level, Integer ping, Integer color) {
        final int targetId = playerId;
        PlayerData targetData = null;
        // Keep the first entry with this id and drop any duplicates
        for (int i = 0; i < mPlayerData.size(); i++) {
            final PlayerData playerData = mPlayerData.get(i);
            if (playerData.getId() != targetId) continue;

            if (targetData == null) {
                targetData = playerData;
            } else {
                // Stepping i back makes the element shifted into slot i get checked next; e.g. ids
                // [5, 7, 5] with id 5 keep index 0 for the update and remove index 2.
                mPlayerData.remove(i--);
            }
        }

        if (targetData == null) {
            // New ids are appended, so rows keep the order in which they first arrived.
            mPlayerData.add(new PlayerData(targetId, playerName, level, ping, color));
        } else {
            targetData.setName(playerName);
            targetData.setLevel(level);
            targetData.setPing(ping);
            targetData.setColor(color);
        }
        if (isAdapterAttached()) {
            mTabAdapter.refresh();
            updateOnlineCount();
        }
    }

    /**
     * Clearing the search text below fires afterTextChanged, which resets the query on the adapter
     * just created and swaps the icons.
     */
    public void show(boolean withDelay) {
        updateOnlineCount();
        mTabAdapter = new TabAdapter(mPlayerData);
        mPlayersList.setLayoutManager(new LinearLayoutManagerWrapper(activity));
        mPlayersList.setAdapter(mTabAdapter);
        mSearch.setText("");
        setVisibleIconInSearchView("");
        Util.ShowLayout(mInputLayout, withDelay);
    }

    private void updateOnlineCount() {
        // Counts the full list, not the rows left after filtering.
        mOnline.setText("Players: " + mPlayerData.size() + "/1000");
    }

    private boolean isAdapterAttached() {
        // An identity check that is true only once show has put the current mTabAdapter on the
        // RecyclerView.
        return mPlayersList != null && mPlayersList.getAdapter() == mTabAdapter;
    }

    /**
     * Empty text shows the search icon and any text shows the clear icon; INVISIBLE keeps the
     * hidden icon's space so the layout does not shift.
     */
    public void setVisibleIconInSearchView(String val) {
        if (val.isEmpty()) {
            mSearchImg.setVisibility(View.VISIBLE);
            mClearImg.setVisibility(View.INVISIBLE);
        } else {
            mSearchImg.setVisibility(View.INVISIBLE);
            mClearImg.setVisibility(View.VISIBLE);
        }
    }

    public ConstraintLayout getInputLayout() {
        return mInputLayout;
    }
}
