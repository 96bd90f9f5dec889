/*
 * Picks a neighbouring adapter position for an item, to move it clear of the visible edge. It goes
 * one step back when the item is at or before the first visible row, and one step forward when it
 * is at or after the last. The result is clamped to the adapter's range, and the item's own
 * position is kept when it sits strictly inside.
 */
package com.renvozo.boxxcam.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class RecyclerViewUtils {
    /**
     * 查找邻近的指定位置 itemView 的位置
     */
    public static int getAdjacentPosition(RecyclerView rv, int pos) {
        // Returns -1 when there is no view, no LinearLayoutManager or no adapter, so callers must
        // check before scrolling.
        if (rv == null) {
            return -1;
        }
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return -1;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstCompleteVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompleteVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null) return -1;
        int totalCount = adapter.getItemCount();

        // Partly visible edges are tested before fully visible ones. Example with first visible 3,
        // last visible 8 and 10 items: pos 3 gives 2, pos 8 gives 9, pos 9 gives 9 (clamped), and
        // pos 5, with full visibility 4 to 7, gives 5.
        if (firstVisible == pos) {
            return pos > 0 ? pos - 1 : 0;
        }

        if (lastVisible == pos) {
            return pos + 1 >= totalCount ? totalCount - 1 : pos + 1;
        }

        if (firstCompleteVisible == pos) {
            return pos > 0 ? pos - 1 : 0;
        }

        if (lastCompleteVisible == pos) {
            return pos + 1 >= totalCount ? totalCount - 1 : pos + 1;
        }

        if (pos > lastVisible) {
            return pos + 1 >= totalCount ? totalCount - 1 : pos + 1;
        }

        return pos < firstVisible ? (pos > 0 ? pos - 1 : 0) : pos;
    }
}
