/*
 * Shows the signed-in user's alerts in a list, with pull-to-refresh and a floating button that
 * opens MyAlertsAddScreen. onCreate binds the views, adapter, toolbar and bottom bar only when a
 * user is logged in; otherwise it hands off to login and sets no layout. Each onResume calls
 * loadAlerts, which asks the alerts service for the current user's alerts and passes the list to
 * updateAlertsAdapter. updateAlertsAdapter then shows either the RecyclerView or an empty-state
 * scroll view. deleteAlert calls the service and, on success, reloads through loadAlerts;
 * connection failures of either call show a connection error, and other failures show a snackbar.
 */
package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.MyAlertsAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Alert;
import lordeRio.retrofitInterfaces.IRetrofitAlerts;
import lordeRio.retrofitResults.MyAlertsResults;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideImageLoader;

import retrofit2.Call;
import retrofit2.Response;

public class MyAlertsListScreen extends BaseScreen implements SwipeRefreshLayout.OnRefreshListener {


  private ImageButton m_addAlert;
  private ImageButton m_viewAlert;
  private RecyclerView m_myAlertsList;
  private GlideImageLoader m_imageLoader;
  private FloatingActionButton m_fabAddAlert;
  private NestedScrollView m_nsvNestedScrollView;
  private LinearLayoutManager m_layoutManager;
  private MyAlertsAdapter m_myAlertsAdapter;
  private SwipeRefreshLayout m_swipeRefreshLayout;
  private ImageButton m_iBtnSave;
  private boolean m_swipeRefresh = false;

  /**
   * Tapping add on the empty-state view logs an analytics action before opening the add screen;
   * the floating button's listener opens the same screen without logging.
   */
  private View.OnClickListener m_addAlertOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AnalyticsUtils.sendAction((Application) getApplication(), "MyAlertsListScreen", "Alerts.Tap.AddAlert");
      Intent i = new Intent(MyAlertsListScreen.this, MyAlertsAddScreen.class);
      startActivity(i);
    }
  };

  /**
   * Starts a new instance of this list screen from the empty-state view.
   */
  private View.OnClickListener m_viewAlertOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(MyAlertsListScreen.this, MyAlertsListScreen.class);
      startActivity(i);
    }
  };

  private View.OnClickListener m_fabAddAlertOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(MyAlertsListScreen.this, MyAlertsAddScreen.class);
      startActivity(i);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a user the layout is never set, so every view field stays null; the arguments to
    // login are passed as they stand.
    if (!isUserLoggedIn()) {
      login(true, true, 2);
    } else {
      setContentView(R.layout.activity_my_alerts_list_screen);

      m_fabAddAlert = (FloatingActionButton) findViewById(R.id.mals_fabAddAlert);
      m_addAlert = (ImageButton) findViewById(R.id.maef_ibAdd);
      m_viewAlert = (ImageButton) findViewById(R.id.maef_ibView);
      m_coordinatorLayout = (CoordinatorLayout)  findViewById(R.id.mals_clCoordinatorLayout);
      m_myAlertsList = (RecyclerView) findViewById(R.id.mals_rvRecycleView);
      m_nsvNestedScrollView = (NestedScrollView) findViewById(R.id.mael_nsvNestedScrollView);
      m_iBtnSave = (ImageButton) findViewById(R.id.mals_ibAlertsSave);
      m_fabAddAlert = (FloatingActionButton) findViewById(R.id.mals_fabAddAlert);
      m_swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mals_srlSwipeRefreshLayout);
      // This activity is the refresh listener, so a pull gesture calls onRefresh, which reloads
      // the alerts.
      m_swipeRefreshLayout.setOnRefreshListener(this);
      // All four spinner colors are the same primary color, so the indicator does not cycle
      // through colors while spinning.
      m_swipeRefreshLayout.setColorSchemeColors(
        this.getResources().getColor(R.color.colorPrimary),
        this.getResources().getColor(R.color.colorPrimary),
        this.getResources().getColor(R.color.colorPrimary),
        this.getResources().getColor(R.color.colorPrimary)

      );

      m_imageLoader = new GlideImageLoader(this);
      m_layoutManager = new LinearLayoutManager(this);
      m_myAlertsList.setLayoutManager(m_layoutManager);

      // The adapter starts empty and is filled only by updateAlertsAdapter once loadAlerts gets an
      // answer.
      m_myAlertsAdapter = new MyAlertsAdapter(this, m_imageLoader);
      m_myAlertsList.setAdapter(m_myAlertsAdapter);

      m_fabAddAlert.setOnClickListener(m_fabAddAlertOnClickListener);

      // hide save button for this screen
      m_iBtnSave.setVisibility(View.GONE);

      initializeToolBar();
      // initializeBottomBar attaches to m_coordinatorLayout, which is bound above, so it must run
      // after the findViewById calls.
      initializeBottomBar(savedInstanceState);
    }
  }

  /**
   * enqueue returns at once, and Retrofit later calls onResponse or onFailure on Android's main
   * thread, so the callbacks can touch views directly.
   */
  public void loadAlerts() {
    IRetrofitAlerts lorderioService = Settings.getRetrofit().create(IRetrofitAlerts.class);
    Call<MyAlertsResults> myAlertsResults = lorderioService.getMyAlerts(getCurrentUserId());

    myAlertsResults.enqueue(new retrofit2.Callback<MyAlertsResults>() {

      @Override
      public void onResponse(Call<MyAlertsResults> call, Response<MyAlertsResults> response) {
        // A pull-to-refresh ends with the answer, whatever it holds.
        m_swipeRefreshLayout.setRefreshing(false);
        // A successful response with a null body makes getAlerts throw a NullPointerException;
        // that lands in the catch and shows the generic error instead of crashing the screen.
        try {
          if (response.isSuccessful()) {
            MyAlertsResults results = response.body();
            ArrayList<Alert> alerts = results.getAlerts();

            updateAlertsAdapter(alerts);
          } else {
            showMyAlertsListError();
          }
        } catch (Exception e) {
          showMyAlertsListError();
        }
      }

      @Override
      public void onFailure(Call<MyAlertsResults> call, Throwable t) {
        m_swipeRefreshLayout.setRefreshing(false);
        // Refused connections and unresolved hosts are treated as being offline and get the
        // connection error anchored to the list. Any other failure, such as a response that cannot
        // be converted, gets the list error snackbar.
        if (t instanceof ConnectException || t instanceof UnknownHostException) {
          showConnectionError(false, m_myAlertsList);
        } else {
          showMyAlertsListError();
        }
      }
    });
  }

  /**
   * Deletes the alert with the given server id. The list is not edited locally; after a successful
   * delete it is fetched again through loadAlerts, so the rows shown come from the server.
   */
  public void deleteAlert(int id) {
    IRetrofitAlerts lorderioService = Settings.getRetrofit().create(IRetrofitAlerts.class);
    Call<Void> deleteAlertCall = lorderioService.deleteAlert(id);

    deleteAlertCall.enqueue(new retrofit2.Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        try {
          if (response.isSuccessful()) {
            loadAlerts();
          } else {
            showMyAlertsListError();
          }
        } catch (Exception e) {
          showMyAlertsListError();
        }
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        if (t instanceof ConnectException || t instanceof UnknownHostException) {
          showConnectionError(false, m_myAlertsList);
        } else {
          showMyAlertsListError();
        }
      }
    });
  }

  /**
   * The raw List is handed to the adapter unchecked, which is why the warning is suppressed.
   */
  @SuppressWarnings("unchecked")
  public void updateAlertsAdapter(List alerts) {
    // hide refresh indicator
    m_swipeRefreshLayout.setRefreshing(false);

    // Null and empty lists are handled alike: an account with 0 alerts hides the RecyclerView,
    // shows the empty-state view and wires up its add and view buttons.
    if (alerts != null && alerts.size() > 0) {
      // Rows from the previous load are dropped before the new collection is set, and the list
      // replaces an empty-state view left by an earlier load.
      clearItems();

      m_myAlertsAdapter.setMyAlertsCollection(alerts);
      m_myAlertsList.setVisibility(View.VISIBLE);
      m_nsvNestedScrollView.setVisibility(View.GONE);
    } else {
      m_myAlertsList.setVisibility(View.GONE);
      m_nsvNestedScrollView.setVisibility(View.VISIBLE);
      m_addAlert.setOnClickListener(m_addAlertOnClickListener);
      m_viewAlert.setOnClickListener(m_viewAlertOnClickListener);
    }
  }

  /**
   * Used for non-2xx responses, exceptions while handling a response, and failures other than
   * connection errors.
   */
  public void showMyAlertsListError() {
    showSnackbar(getString(R.string.my_alerts_list_error));
  }

  /**
   * Loading here rather than in onCreate refetches the list each time the screen returns to the
   * foreground, for example after an alert is added in MyAlertsAddScreen. The drawer's selected
   * entry is then set to My Alerts and the menu is redrawn so that the entry is highlighted.
   */
  protected void onResume() {
    super.onResume();

    loadAlerts();
    initializeNavigationView();
    m_menuAdapter.m_selectedText = getText(R.string.nav_my_alerts).toString();
    m_menuAdapter.notifyDataSetChanged();

    // For a signed-out user, or a package type containing neither Business nor Premium, the
    // default tab is set again to position 2, the same value initializeBottomBar uses.
    if (!isUserLoggedIn() || (!getPackageType().contains("Business") && !getPackageType().contains("Premium"))) {
      m_bottomBar.setDefaultTabPosition(2);
    }
  }

  private void initializeToolBar() {
    m_toolbar = (Toolbar) findViewById(R.id.mals_tbToolbar);
    m_toolbar.setNavigationIcon(R.drawable.ic_menu);
    // Scroll flags of 0 keep the toolbar fixed instead of collapsing with the content; the cast
    // requires the toolbar to sit inside an AppBarLayout.
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.m_toolbar.getLayoutParams();
    params.setScrollFlags(0);
    setSupportActionBar(m_toolbar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar == null) {
      throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
    }

    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayShowCustomEnabled(true);

    actionBar.setTitle(getText(R.string.toolbar_heading_my_alerts));
    super.initializeActionBarDrawerToggle();
  }

  public void initializeBottomBar(Bundle savedInstanceState) {
    // Passing savedInstanceState lets BottomBar restore its selected tab when the activity is
    // recreated.
    m_bottomBar = BottomBar.attach(m_coordinatorLayout, savedInstanceState);
    m_bottomBar.noTabletGoodness();
    m_bottomBar.noTopOffset();
    m_bottomBar.useFixedMode();
    m_bottomBar.setItems(R.menu.bottombar_menu);
    m_bottomBar.setDefaultTabPosition(2);
    m_bottomBar.setOnMenuTabClickListener(new OnMenuTabClickListener() {
      @Override
      public void onMenuTabSelected(int menuItemId) {
        // Selecting the alerts tab does nothing because this screen already shows alerts; any
        // other tab navigates through bottomBarGoToActivity, and reselecting a tab is ignored.
        if (menuItemId != R.id.bbm_alerts) {
          bottomBarGoToActivity(menuItemId, null);
        }
      }

      @Override
      public void onMenuTabReSelected(int menuItemId) {
      }
    });
  }

  /**
   * Checks the adapter for null, and after clearing tells the RecyclerView to redraw so that old
   * rows do not linger before the new collection is set.
   */
  private void clearItems() {
    if (m_myAlertsAdapter != null) {
      m_myAlertsAdapter.clear();
      m_myAlertsAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onRefresh() {
    // Marks the refresh as started by the user and reloads; the spinner is stopped by the response
    // or failure callback of loadAlerts.
    m_swipeRefresh = true;
    loadAlerts();
  }
}
