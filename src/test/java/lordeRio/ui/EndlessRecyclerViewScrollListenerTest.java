/*
 * Puts a real RecyclerView with a two-column StaggeredGridLayoutManager into a Robolectric
 * activity and records each onLoadMore call as "page/total". It then drives scrolls, a page
 * arriving and a reset, checking the record after each step. The main looper is idled after every
 * change so that layout passes and scroll callbacks have run before each assertion.
 */
package lordeRio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Paging of the advert grids (SearchScreen, SearchFragment, MyAdvertsFragment): a grid scrolled to
 * its end asks once for the next page, the next page number follows when that page has arrived,
 * and resetState starts again from the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EndlessRecyclerViewScrollListenerTest {

    /**
     * Rows in one page; the adapter starts with exactly one page.
     */
    private static final int PAGE_SIZE = 40;

    /** 100 px high rows, as many as count says. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read by getItemCount; the test raises and resets it and must notify the adapter after
         * each change.
         */
        int count = PAGE_SIZE;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            // At 100 px per row, 40 rows in two columns stand 20 rows and 2000 px high, well past
            // the 800 px screen.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        /**
         * Nothing to bind: the rows are blank views.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private RecyclerView m_list;
    /**
     * One "page/totalItemsCount" entry per onLoadMore call, in call order.
     */
    private final List<String> m_loads = new ArrayList<>();

    private void scrollToEnd() {
        // 1,000,000 px is far more than either list here, so the list stops at its last row;
        // idling then lets the scroll callbacks run.
        m_list.scrollBy(0, 1000000);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as layout passes after a notify call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollingToTheEndAsksForEachNextPageOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rows rows = new Rows();
        StaggeredGridLayoutManager grid = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        m_list = new RecyclerView(activity);
        m_list.setLayoutManager(grid);
        m_list.setAdapter(rows);
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(grid) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                m_loads.add(page + "/" + totalItemsCount);
            }
        };
        m_list.addOnScrollListener(listener);
        // The 480 x 800 px size gives the list room to lay out; the idle that follows runs the
        // first layout.
        activity.setContentView(m_list, new FrameLayout.LayoutParams(480, 800));
        idle();

        // The first page fills more than the screen: nothing asked before scrolling.
        m_list.scrollBy(0, 100);
        // A 100 px scroll leaves the end far off, so nothing may be requested yet.
        idle();
        assertEquals(new ArrayList<String>(), m_loads);

        scrollToEnd();
        // Moving back and reaching the end again while the count is still 40 must not ask a second
        // time.
        m_list.scrollBy(0, -200);
        scrollToEnd();
        assertEquals("one request while the page is loading", list("1/40"), m_loads);

        rows.count += PAGE_SIZE;
        // The next page arrives: 40 rows are inserted at position 40, so the listener now sees 80
        // items and the next end asks for page 2 with a total of 80.
        rows.notifyItemRangeInserted(PAGE_SIZE, PAGE_SIZE);
        idle();
        scrollToEnd();
        assertEquals(list("1/40", "2/80"), m_loads);

        // A new search: the list is replaced by a fresh first page.
        listener.resetState();
        rows.count = PAGE_SIZE;
        rows.notifyDataSetChanged();
        // Back at the top, the scroll to the end is a real move that reaches the listener; "1/40"
        // again shows that numbering restarted after resetState.
        m_list.scrollToPosition(0);
        idle();
        scrollToEnd();
        assertEquals(list("1/40", "2/80", "1/40"), m_loads);
    }

    /**
     * assertEquals compares two lists element by element, in order.
     */
    private static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
