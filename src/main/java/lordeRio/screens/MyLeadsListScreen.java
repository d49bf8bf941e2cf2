/*
 * Shows the user's leads in a tabbed ViewPager whose tabs depend on the account package. onCreate
 * sends signed-out users to login. Otherwise it reads the package once and builds the pager: one
 * INBOX tab when the package name contains neither Business nor Premium, or PHONE, EMAIL and
 * MATCHED tabs otherwise. It then links the TabLayout to the pager and titles the toolbar by the
 * same test. The nested MyLeadsAdapter keeps the fragments and their titles in parallel lists and
 * repeats the package test to report its page count.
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

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.fragments.LeadsFragment;
import lordeRio.models.Lead;

public class MyLeadsListScreen extends BaseScreen{

  private AppBarLayout appbarLayout;
  private ArrayList<Lead> m_allLeads = new ArrayList<>();
  private MyLeadsAdapter m_adapterViewPager;
  private String m_uPackage;
  private TabLayout m_tabLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!isUserLoggedIn()) {
      login(true, true, 2);
    } else {
      // setupViewPager and initializeToolBar both test this value, so it must be set before either
      // of them runs.
      m_uPackage = getUserPackage();
      setContentView(R.layout.activity_my_leads_list_screen);

      m_coordinatorLayout = (CoordinatorLayout)  findViewById(R.id.hs_clCoordinatorLayout);
      appbarLayout = (AppBarLayout) findViewById(R.id.hs_ablAppBarLayout);

      ViewPager vpPager = (ViewPager) findViewById(R.id.hs_vpPager);
      setupViewPager(vpPager);

      m_tabLayout = (TabLayout) findViewById(R.id.hs_tlTabs);
      // setupWithViewPager takes tab labels from the adapter's getPageTitle, so the tabs appear in
      // the order the fragments were added.
      m_tabLayout.setupWithViewPager(vpPager);

      initializeToolBar();

      if (isUserLoggedIn() && !getPackageType().contains("Business") && getPackageType().contains("Premium")) {
      }

    }
  }

  protected void onResume() {
    super.onResume();

    initializeNavigationView();

    if (isUserLoggedIn() && !getPackageType().contains("Business") && getPackageType().contains("Premium")) {
    }



  }


  private void initializeToolBar() {
    m_toolbar = (Toolbar) findViewById(R.id.hs_tbToolbar);
    m_toolbar.setNavigationIcon(R.drawable.ic_menu);
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.m_toolbar.getLayoutParams();
    params.setScrollFlags(0);
    setSupportActionBar(m_toolbar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar == null) {
      throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
    }

    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayShowCustomEnabled(true);

    // For example, a package named "Premium Plus" contains Premium and gets My Leads, while
    // "Basic" gets My Inbox.
    if (!m_uPackage.contains("Business") && !m_uPackage.contains("Premium")) {
      actionBar.setTitle(getText(R.string.toolbar_heading_my_inbox));
    } else {
      actionBar.setTitle(getText(R.string.toolbar_heading_my_leads));
    }

    super.initializeActionBarDrawerToggle();
  }

  private void setupViewPager(ViewPager viewPager) {

    m_adapterViewPager = new MyLeadsAdapter(this, getSupportFragmentManager());

    // Each tab is a separate LeadsFragment created with a different type string; the order of the
    // addFragment calls fixes the tab order.
    if (!m_uPackage.contains("Business") && !m_uPackage.contains("Premium")) {
      m_adapterViewPager.addFragment(LeadsFragment.newInstance("INBOX"), getString(R.string.my_leads_inbox));
    } else {
      m_adapterViewPager.addFragment(LeadsFragment.newInstance("PHONE"), getString(R.string.my_leads_phone));
      m_adapterViewPager.addFragment(LeadsFragment.newInstance("EMAIL"), getString(R.string.my_leads_email));
      m_adapterViewPager.addFragment(LeadsFragment.newInstance("MATCHED"), getString(R.string.my_leads_matched));
    }

    viewPager.setAdapter(m_adapterViewPager);
  }

  public void initializeBottomBar(Bundle savedInstanceState) {
    m_bottomBar = BottomBar.attach(m_coordinatorLayout, savedInstanceState);
    m_bottomBar.noTabletGoodness();
    m_bottomBar.noTopOffset();
    m_bottomBar.useFixedMode();
    m_bottomBar.setItems(R.menu.trader_bottombar_menu);
    // Tab 0 is the default. Selecting any tab except bbm_leads navigates through
    // bottomBarGoToActivity, and reselecting a tab does nothing.
    m_bottomBar.setDefaultTabPosition(0);
    m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
      @Override
      public void onMenuTabSelected(int menuItemId) {
        if (menuItemId != R.id.bbm_leads) {
          bottomBarGoToActivity(menuItemId, null);
        }
      }

      @Override
      public void onMenuTabReSelected(int menuItemId) {
      }
    });
  }

  public static class MyLeadsAdapter extends FragmentPagerAdapter {

    /**
     * Parallel lists: index i of each list holds one page's fragment and its title, so addFragment
     * adds to both lists together.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    private Context m_context;

    /**
     * This constructor stores the context that getCount casts to BaseScreen; the other constructor
     * leaves m_context null.
     */
    public MyLeadsAdapter(Context context, FragmentManager fragmentManager) {
      super(fragmentManager);
      m_context = context;
    }

    @Override
    public Fragment getItem(int position) {
      return mFragmentList.get(position);
    }

    public MyLeadsAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
      mFragmentList.add(fragment);
      mFragmentTitleList.add(title);
    }

    @Override
    public int getCount() {
      // The count comes from the package rather than mFragmentList.size(), so it equals the number
      // of added fragments only while the package matches the one setupViewPager used: 3 for a
      // Business or Premium package, 1 otherwise.
      BaseScreen bs = (BaseScreen) m_context;
      String uPackage = bs.getUserPackage();
      return (uPackage.contains("Business") || uPackage.contains("Premium")) ? 3 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return mFragmentTitleList.get(position);
    }
  }
}
