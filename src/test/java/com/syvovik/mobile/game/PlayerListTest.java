/*
 * Checks two player lists: the tab SAMP opens when the native side calls showTab and fills through
 * setTab, and a PlayerTabListOverlay built directly. Rows are counted through each RecyclerView's
 * adapter, so the counts reflect filtering rather than layout. Single cells are read from bound
 * view holders.
 */
package com.syvovik.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.ui.PlayerTabListOverlay;

import org.junit.Test;

public class PlayerListTest extends SampTestBase {
	private static int rows(View parent, int listId) {
		return ((RecyclerView) parent.findViewById(listId)).getAdapter().getItemCount();
	}

	/**
	 * findViewHolderForAdapterPosition gives null for a row not yet laid out, so this is called
	 * only after idle has run a layout pass.
	 */
	private static TextView cell(View parent, int listId, int position, int id) {
		RecyclerView list = parent.findViewById(listId);
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void tabListsFiltersAndClosesWithItsButton() {
		launch();
		jni("setHudSpawned", true);
		jni("showTab");
		View tab = view(R.id.tab_main);
		assertTrue(tab.isShown());
		assertFalse(view(R.id.chat_scroll).isShown());
		// The arguments are id, name, score, ping and colour, as the later cell checks show.
		jni("setTab", 1, "Alice", 5, 30, 0xFFFF0000);
		jni("setTab", 2, "Bob", 7, 40, 0xFF00FF00);
		assertEquals(2, rows(tab, R.id.recycle));
		// The number of rows is shown over a fixed 1000.
		assertEquals("Players: 2/1000", text(R.id.total_players));

		((EditText) view(R.id.searchInput)).setText("ali");
		// Lets the search text take effect; "ali" matches "Alice" regardless of case.
		idle();
		assertEquals(1, rows(tab, R.id.recycle));
		assertEquals("Alice", cell(tab, R.id.recycle, 0, R.id.player_name).getText().toString());
		assertTrue(view(R.id.clearSearchButton).isShown());
		view(R.id.clearSearchButton).performClick();
		assertEquals("", text(R.id.searchInput));
		assertEquals(2, rows(tab, R.id.recycle));

		jni("clearTab");
		assertEquals(0, rows(tab, R.id.recycle));
		// The close button tells the native side through onTabClosed, and brings back the chat,
		// the tab button and the first-person button.
		view(R.id.closeButton).performClick();
		assertFalse(tab.isShown());
		assertTrue(NativeClient.calls.contains("onTabClosed()"));
		assertTrue(((View) field(field(samp, "mHud"), "firstPersonButton")).isShown());
		assertTrue(view(R.id.chat_scroll).isShown());
		assertTrue(view(R.id.btn_tab).isShown());

		NativeClient.calls.clear();
		jni("showTab");
		// A close ordered by the native side is not reported back as onTabClosed.
		jni("hideTab");
		assertFalse(tab.isShown());
		assertFalse(NativeClient.calls.contains("onTabClosed()"));
	}

	@Test
	public void sameIdUpdatesItsRowAndDarkNamesAreBrightened() {
		launch();
		// Rows set before the tab opens are kept, and this one stays at position 0.
		jni("setTab", 5, "Early", 1, 1, 0xFF000000);
		jni("showTab");
		View tab = view(R.id.tab_main);
		assertEquals(1, rows(tab, R.id.recycle));
		jni("setTab", 3, "Old", 1, 10, 0xFF404040);
		// The same id 3 replaces its row, so two rows remain and position 1 shows "New" with ping
		// 20.
		jni("setTab", 3, "New", 2, 20, 0xFF404040);
		assertEquals(2, rows(tab, R.id.recycle));
		assertEquals("Players: 2/1000", text(R.id.total_players));
		assertEquals("New", cell(tab, R.id.recycle, 1, R.id.player_name).getText().toString());
		assertEquals("20", cell(tab, R.id.recycle, 1, R.id.player_ping).getText().toString());
		// Dark 0xFF404040 is shown as 0xFF656565, and black is shown as white.
		assertEquals(0xFF656565, cell(tab, R.id.recycle, 1, R.id.player_name).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, cell(tab, R.id.recycle, 0, R.id.player_name).getCurrentTextColor());
	}

	@Test
	public void playerListOverlayShowsRowsWithPingColoursSearchesAndCloses() {
		launch();
		PlayerTabListOverlay overlay = new PlayerTabListOverlay(samp);
		View root = field(overlay, "root");
		overlay.show();
		overlay.setRow(1, "Alice", 10, 50, 0xFFFF0000);
		overlay.setRow(2, "Bob", 20, 150, 0xFF00FF00);
		overlay.setRow(3, "Carl", 30, 250, 0xFF0000FF);
		// The same id again updates the score from 10 to 11 in place.
		overlay.setRow(1, "Alice", 11, 60, 0xFFFF0000);
		idle();
		assertTrue(root.isShown());
		assertEquals("Players: 3", ((TextView) root.findViewById(R.id.tablist_title)).getText().toString());
		assertEquals("11", cell(root, R.id.tablist_recycler, 0, R.id.tablist_item_score).getText().toString());
		// Pings of 60, 150 and 250 are shown in green, amber and red.
		assertEquals(0xFF4CAF50, cell(root, R.id.tablist_recycler, 0, R.id.tablist_item_ping).getCurrentTextColor());
		assertEquals(0xFFFFD54F, cell(root, R.id.tablist_recycler, 1, R.id.tablist_item_ping).getCurrentTextColor());
		assertEquals(0xFFFF5252, cell(root, R.id.tablist_recycler, 2, R.id.tablist_item_ping).getCurrentTextColor());

		((EditText) root.findViewById(R.id.tablist_search)).setText("BO");
		// Here the filter applies without idle, and "BO" matches only Bob.
		assertEquals(1, rows(root, R.id.tablist_recycler));
		overlay.clear();
		assertEquals(0, rows(root, R.id.tablist_recycler));
		assertEquals("Players: 0", ((TextView) root.findViewById(R.id.tablist_title)).getText().toString());

		root.findViewById(R.id.tablist_close).performClick();
		// Closing finishes only as time passes, so the clock moves before visibility is checked.
		advance(300);
		assertFalse(root.isShown());
		assertTrue(NativeClient.calls.contains("onTabClosed()"));
	}
}
