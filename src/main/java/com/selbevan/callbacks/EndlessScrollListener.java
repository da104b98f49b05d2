package com.selbevan.callbacks;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that asks for the next page when the end of a linear list comes near. It counts
 * pages from 1, so the first onLoadMore call gets page 2. After each request it stays in the
 * loading state until the adapter reports more items than before.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = "g";

    private LinearLayoutManager layoutManager;

    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    private boolean loading = true;

    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // Sets the starting page index
    private int currentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Scrolls of 10 pixels or less per event count as not scrolling down, so small jitter does
        // not flip the flag.
        onScrollingDown(dy > 10);

        // Loading ends once more items than before have arrived
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn't currently loading and the end of the list is reached,
        // load the next page.
        if (!loading) {
            // Loads when the items left below the first visible one fit in the visible window.
            // Example: total 20, visible 8, first 11 gives 12 <= 12, so page loading starts.
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 1)) {
                currentPage++;
                onLoadMore(currentPage);
                // Stays true until totalItemCount grows past previousTotal. A load that adds no
                // items therefore blocks further onLoadMore calls until resetState is called.
                loading = true;
            }
        }

    }

    /**
     * Call after the adapter data is replaced. Paging restarts at page 1, and previousTotal should
     * match the new item count.
     */
    public void resetState(int previousTotal, boolean loading) {
        this.previousTotal = previousTotal;
        this.loading = loading;
        this.currentPage = 1;
    }

    public abstract void onLoadMore(int page);

    public abstract void onScrollingDown(boolean scrollingDown);
}
