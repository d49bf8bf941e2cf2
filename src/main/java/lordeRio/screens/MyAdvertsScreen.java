/*
 * Lists the signed-in user's adverts in three tabs: active, inactive and pending. Each tab is a
 * MyAdvertsFragment built from a status string and the user id. Each text change in the search
 * field is copied into the static SEARCH_STRING. A search action on the keyboard, or a tap on the
 * field's right-hand drawable, calls setupViewPager again, which builds fresh fragments. The tabs
 * follow the pager because setupViewPager runs before TabLayout.setupWithViewPager.
 */
package lordeRio.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.fragments.MyAdvertsFragment;
import lordeRio.tools.GlideImageLoader;

public class MyAdvertsScreen extends BaseScreen {

    //Dec vars
    private TextView m_tvEditMobileNo;
    private GlideImageLoader m_imageLoader;
    private TabLayout m_tabLayout;
    private ViewPager m_vpPager;
    private MyAdvertsAdapter m_adapterViewPager;
    private String m_userId;
    private AppBarLayout appbarLayout;

    /**
     * Public and static, so it is shared through the class rather than through an instance.
     * onCreate empties it, and it then holds the field's latest text.
     */
    public static String SEARCH_STRING;


    @Override
    protected void onResume() {
        super.onResume();
        initializeNavigationView();

        // Only a non-empty id replaces the stored one. The new id reaches fragments only when
        // setupViewPager runs again.
        if (!getCurrentUserId().isEmpty())
            m_userId = getCurrentUserId();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_adverts_screen);

        SEARCH_STRING = "";

        m_userId = getCurrentUserId();
        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.hs_clCoordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.hs_ablAppBarLayout);
        m_tvEditMobileNo = (TextView) findViewById(R.id.hs_tvEditMobileNo);

        // Tapping the right-hand drawable reloads the pages
        m_tvEditMobileNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compound drawables are indexed left, top, right, bottom, so 2 is the right one.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch counts when its X lies within one drawable width of the view's right
                    // edge. For example, with a right edge of 1000 and a 64-pixel drawable, X of
                    // 936 or more qualifies. Other touches return false and reach normal text
                    // handling.
                    if (event.getRawX() >= (m_tvEditMobileNo.getRight() - m_tvEditMobileNo.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        setupViewPager();

                        return true;
                    }
                }
                return false;
            }
        });

        m_tvEditMobileNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Other actions return false and
                // keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    setupViewPager();

                    handled = true;
                }
                return handled;
            }
        });

        m_tvEditMobileNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Updated on every keystroke, but the pages are rebuilt only by the search action
                // or the drawable tap.
                SEARCH_STRING = s.toString();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        m_imageLoader = new GlideImageLoader(this);
        // Get the m_vpPager
        m_vpPager = (ViewPager) findViewById(R.id.hs_vpPager);
        setupViewPager();

        // Give the TabLayout the ViewPager
        m_tabLayout = (TabLayout) findViewById(R.id.hs_tlTabs);
        m_tabLayout.setupWithViewPager(m_vpPager);
        initializeToolBar();
        setTitle("My Adverts");

    }

    public void setupViewPager() {
        // Each call creates a new adapter. Pages are added in a fixed order, so index 0 is active,
        // 1 inactive and 2 pending. This matches the count of 3 that getCount returns.
        m_adapterViewPager = new MyAdvertsAdapter(this, getSupportFragmentManager());

        m_adapterViewPager.addFragment(MyAdvertsFragment.newInstance("ACTIVE",m_userId), getString(R.string.my_adverts_title_active));
        m_adapterViewPager.addFragment(MyAdvertsFragment.newInstance("INACTIVE",m_userId), getString(R.string.my_adverts_title_inactive));
        m_adapterViewPager.addFragment(MyAdvertsFragment.newInstance("PENDING",m_userId), getString(R.string.my_adverts_title_pending));

        m_vpPager.setAdapter(m_adapterViewPager);
    }

    private void initializeToolBar() {

        m_toolbar = (Toolbar) findViewById(R.id.hs_tbToolbar);
        setSupportActionBar(m_toolbar);

        // Ensure m_toolbar exists and then customise
        ActionBar actionBar = getSupportActionBar();
        // Throws when the layout provides no toolbar. The drawer toggle is set up by BaseScreen
        // afterwards.
        if (actionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setTitle("My Adverts");

        // Init drawer arrow
        super.initializeActionBarDrawerToggle();
    }


    public void expandAppBarLayout() {
        appbarLayout.setExpanded(true, true);
    }


    /**
     * Fragments and titles are kept in two lists that share one index. getCount always returns 3,
     * so exactly three pages must be added before the adapter reaches a ViewPager, or getItem and
     * getPageTitle fail with an index error.
     */
    public static class MyAdvertsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private Context m_context;
        private static int NUM_ITEMS = 3;

        public MyAdvertsAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            m_context = context;

        }

        /**
         * This constructor leaves m_context null.
         */
        public MyAdvertsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

}
