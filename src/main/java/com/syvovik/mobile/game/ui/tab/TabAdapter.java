/*
 * Shows player rows in a RecyclerView, keeping only those whose name contains the current query,
 * ignoring case. The full list comes by reference from Tab. rebuildVisibleRows copies the matching
 * rows into a separate visible list, and both setQuery and refresh call it before signalling a
 * full data change. Each bound row shows the id, name, level and ping, and tints the name with the
 * player's color, brightened when it is too dark.
 */
package com.syvovik.mobile.game.ui.tab;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabAdapter extends RecyclerView.Adapter {

    /**
     * The same list object Tab edits; this class only reads it.
     */
    private final List<PlayerData> mAllPlayerData;
    /**
     * The visible rows, rebuilt from mAllPlayerData; adapter positions index into this list.
     */
    private final List<PlayerData> mPlayerData = new ArrayList<>();
    private String mQuery = "";
    /**
     * The lowest luminance, on a 0 to 1 scale, that a tinted name may have.
     */
    private static final float MIN_LUMINANCE = 0.40f;

    public TabAdapter(List<PlayerData> playerData) {
        mAllPlayerData = playerData;
        rebuildVisibleRows();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.tab_item, parent, false);
        return new ViewHolder(root);
    }

    // Brightens dark colors so the name stays readable; pure black falls back to the default color
    private static int toReadableColor(int color, int fallbackColor) {
        // Alpha in the input is ignored, and the returned color is always fully opaque.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        float luminance = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
        if (luminance <= 0.001f) {
            return fallbackColor;
        }

        if (luminance < MIN_LUMINANCE) {
            // E.g. 0x202020 has each channel at 32 and a luminance of about 0.125, so the scale is
            // about 3.19 and each channel becomes about 102; using one factor for all channels
            // keeps the hue unless a channel is clamped at 255.
            float scale = MIN_LUMINANCE / luminance;
            r = Math.min(255, (int) (r * scale));
            g = Math.min(255, (int) (g * scale));
            b = Math.min(255, (int) (b * scale));
        }

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Not an override; the bridge below casts and calls this.
     */
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PlayerData playerData = mPlayerData.get(position);
        holder.id.setText(String.valueOf(playerData.getId()));
        holder.name.setText(playerData.getName());
        holder.level.setText(String.valueOf(playerData.getLevel()));
        holder.ping.setText(String.valueOf(playerData.getPing()));
        holder.name.setTextColor(toReadableColor(playerData.getColor(), holder.defaultNameColor));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return mPlayerData.size();
    }

    public void setQuery(CharSequence query) {
        // Trimmed and lowercased with Locale.US, so surrounding spaces are ignored; a null query
        // counts as empty.
        mQuery = query == null ? "" : query.toString().trim().toLowerCase(Locale.US);
        rebuildVisibleRows();
        notifyDataSetChanged();
    }

    public void refresh() {
        rebuildVisibleRows();
        notifyDataSetChanged();
    }

    private void rebuildVisibleRows() {
        mPlayerData.clear();
        // An empty query shows every row, including those with null names.
        if (mQuery.isEmpty()) {
            mPlayerData.addAll(mAllPlayerData);
            return;
        }
        for (PlayerData item : mAllPlayerData) {
            String name = item.getName();
            // A null name never matches a non-empty query.
            if (name != null && name.toLowerCase(Locale.US).contains(mQuery)) {
                mPlayerData.add(item);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public ConstraintLayout mItemLayout;
        public TextView id;
        public TextView name;
        public TextView level;
        public TextView ping;
        public final int defaultNameColor;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mItemLayout = itemView.findViewById(R.id.hassle_tab_item);
            id = itemView.findViewById(R.id.player_id);
            name = itemView.findViewById(R.id.player_name);
            // Read before any tint is applied, so it keeps the layout's own color, which is used
            // as the fallback for pure black.
            defaultNameColor = name.getCurrentTextColor();
            level = itemView.findViewById(R.id.player_level);
            ping = itemView.findViewById(R.id.player_ping);

        }

        public View getView() {
            return mView;
        }

    }
}
