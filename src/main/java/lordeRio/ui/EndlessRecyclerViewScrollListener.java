/*
 * Loads pages for a RecyclerView by checking each scroll event. It compares the layout manager's
 * item count with the count seen at the last load, which tells it when requested items have
 * arrived and when the list was cleared. It then asks the subclass for the next page once the last
 * visible item comes near the end. All paging state lives in this listener, so one instance serves
 * one list.
 */
package lordeRio.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore when the list is scrolled to within a few items of its end. Pages are counted
 * from 0, the page of the first load, so the first onLoadMore gets page 1; callers add one to get
 * the 1-based page they request (page 1 here asks for page 2). After onLoadMore, no further call
 * is made until the item count grows, or until resetState.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int STARTING_PAGE_INDEX = 0;

    /**
     * How many items may still be below the last visible one when the next page is asked for. For
     * a grid it is multiplied by the span count.
     */
    private int m_visibleThreshold = 5;
    private int m_currentPage = STARTING_PAGE_INDEX;
    private int m_previousTotalItemCount = 0;
    /**
     * True while waiting for the items of the last request to arrive.
     */
    private boolean m_loading = true;

    private RecyclerView.LayoutManager m_layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        m_layoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        m_layoutManager = layoutManager;
        // A grid shows several items per row, so the threshold is scaled: with span count 2 it
        // becomes 10.
        m_visibleThreshold = m_visibleThreshold * layoutManager.getSpanCount();
    }

    private int getLastVisibleItemPosition() {
        if (m_layoutManager instanceof StaggeredGridLayoutManager) {
            // Each span reports its own last visible position, and the largest is used. When no
            // span has a visible item, each entry is RecyclerView.NO_POSITION (-1) and the result
            // stays 0.
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) m_layoutManager).findLastVisibleItemPositions(null);
            int maxPosition = 0;
            for (int position : lastVisibleItemPositions) {
                if (position > maxPosition) {
                    maxPosition = position;
                }
            }
            return maxPosition;
        }

        return ((LinearLayoutManager) m_layoutManager).findLastVisibleItemPosition();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = m_layoutManager.getItemCount();
        int lastVisibleItemPosition = getLastVisibleItemPosition();

        // The list shrank (it was cleared or replaced): start counting again from the first page.
        if (totalItemCount < m_previousTotalItemCount) {
            m_currentPage = STARTING_PAGE_INDEX;
            m_previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                // Only an empty list sets m_loading again, so the first page's arrival is awaited
                // before anything is requested. A shrunk list that still has items keeps the flag
                // it had, so a load-more may follow at once.
                m_loading = true;
            }
        }

        // The items of the last request have arrived.
        if (m_loading && totalItemCount > m_previousTotalItemCount) {
            m_loading = false;
            m_previousTotalItemCount = totalItemCount;
        }

        // With threshold 5 and 20 items, last position 15 gives 20, which is not above 20, so
        // nothing happens. Position 16 gives 21, so page 1 is requested. Setting m_loading
        // straight after the call stops repeated requests while scrolling goes on.
        if (!m_loading && lastVisibleItemPosition + m_visibleThreshold > totalItemCount) {
            m_currentPage++;
            onLoadMore(m_currentPage, totalItemCount, view);
            m_loading = true;
        }
    }

    /**
     * Starts again from the first page, for a list that is cleared and loaded anew.
     */
    public void resetState() {
        // With m_loading true and the previous count at 0, the listener waits for the reloaded
        // items to arrive before it can request page 1 again.
        m_currentPage = STARTING_PAGE_INDEX;
        m_previousTotalItemCount = 0;
        m_loading = true;
    }

    /**
     * Called when more items should be loaded.
     *
     * @param page            1 for the first load-more, 2 for the next, and so on
     * @param totalItemsCount number of items in the list now
     * @param view            the scrolled list
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
