/*
 * Backs a RecyclerView player list. rows holds every player in insertion order, filteredRows holds
 * the subset shown, and indexById maps a player id to its position in rows so updates replace a
 * row in place. setRow, setQuery and clear each notify a full data change, and the first two
 * rebuild filteredRows from rows first. Binding reads only filteredRows, and matching is a
 * case-insensitive substring test on the name.
 */
package com.syvovik.mobile.game.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlayerTabListAdapter extends RecyclerView.Adapter<PlayerTabListAdapter.ViewHolder> {
    private final ArrayList<PlayerRow> rows = new ArrayList<>();
    private final ArrayList<PlayerRow> filteredRows = new ArrayList<>();
    /**
     * Stored positions stay valid because rows are only appended or replaced, never removed one by
     * one; clear empties all three collections together.
     */
    private final HashMap<Integer, Integer> indexById = new HashMap<>();
    /**
     * Held trimmed and lower-cased; an empty query means no filtering.
     */
    private String query = "";

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView id;
        final TextView name;
        final TextView score;
        final TextView ping;

        ViewHolder(View v) {
            super(v);
            id = v.findViewById(R.id.tablist_item_id);
            name = v.findViewById(R.id.tablist_item_name);
            score = v.findViewById(R.id.tablist_item_score);
            ping = v.findViewById(R.id.tablist_item_ping);
        }
    }

    private static class PlayerRow {
        final int id;
        final String name;
        final int score;
        final int ping;
        final int nameColor;

        PlayerRow(int id, String name, int score, int ping, int nameColor) {
            this.id = id;
            this.name = name;
            this.score = score;
            this.ping = ping;
            this.nameColor = nameColor;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlayerRow row = filteredRows.get(position);
        holder.id.setText(String.valueOf(row.id));
        holder.name.setText(row.name);
        holder.score.setText(String.valueOf(row.score));
        holder.ping.setText(String.valueOf(row.ping));
        holder.name.setTextColor(row.nameColor);
        // Ping text uses one of three colors: below 100, 100 to 199, and 200 or more; e.g. a ping
        // of 150 takes the middle color.
        holder.ping.setTextColor(row.ping < 100 ? Color.parseColor("#4CAF50") : row.ping < 200 ? Color.parseColor("#FFD54F") : Color.parseColor("#FF5252"));
    }

    @Override
    public int getItemCount() {
        return filteredRows.size();
    }

    public void clear() {
        rows.clear();
        filteredRows.clear();
        indexById.clear();
        notifyDataSetChanged();
    }

    public void setRow(int id, String name, int score, int ping, int nameColor) {
        // A known id is replaced at its existing position, keeping list order; a new id is
        // appended and its index recorded.
        final Integer existingIndex = indexById.get(id);
        final PlayerRow row = new PlayerRow(id, name, score, ping, nameColor);

        if (existingIndex == null) {
            final int insertIndex = rows.size();
            rows.add(row);
            indexById.put(id, insertIndex);
            // Every update rebuilds the whole filtered list and redraws all items.
            applyFilter(true);
            return;
        }

        rows.set(existingIndex, row);
        applyFilter(true);
    }

    public void setQuery(String query) {
        // Null becomes empty; lower-casing with Locale.US keeps matching independent of the device
        // locale, e.g. "  Ann " matches "JOANNA".
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.US);
        applyFilter(true);
    }

    private void applyFilter(boolean notify) {
        filteredRows.clear();

        if (query.isEmpty()) {
            filteredRows.addAll(rows);
        } else {
            for (PlayerRow row : rows) {
                // A null name never matches a non-empty query, but such rows are shown when the
                // query is empty.
                if (row.name != null && row.name.toLowerCase(Locale.US).contains(query)) {
                    filteredRows.add(row);
                }
            }
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }
}
