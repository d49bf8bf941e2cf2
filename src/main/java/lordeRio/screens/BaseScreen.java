/*
 * Gives every screen the same session, drawer and error handling. Session data live only in
 * SharedPreferences: the session methods read them on every call, and refreshSession copies the
 * login state into m_userLoggedIn and m_userId for subclasses. After a login has stored the token,
 * loadUser reads the profile through Retrofit, saveUser stores it, and actionDashboard lets the
 * screen move on; logout and reLogin remove keys and refresh those copies. A subclass calls
 * setContentView first, then initializeNavigationView and initializeActionBarDrawerToggle, which
 * move its content into the drawer layout. Network callbacks end in showGenericError,
 * showConnectionError or showToast, and each of these closes m_progDialog before showing its
 * message.
 */
package lordeRio.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.roughike.bottombar.BottomBar;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import lordeRio.adapters.NavigationMenuAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.NavigationHeaderFragment;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.KeyValue;
import lordeRio.models.LeadMessage;
import lordeRio.models.Location;
import lordeRio.models.NavItemAction;
import lordeRio.models.Region;
import lordeRio.models.User;
import lordeRio.retrofitInterfaces.IRetrofitUsers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's screens: session (kept in the Settings.PreferenceName prefs under "token",
 * "expires", "Id", "user", "username" and "password"), navigation drawer, bottom bar routing,
 * category and location lookups, and the shared error and progress helpers.
 */
public abstract class BaseScreen extends BaseActivity {

    /**
     * Tag under which the drawer header fragment is added; initializeNavigationView looks it up,
     * so neither repeated calls nor a recreated screen whose fragment manager restored the header
     * add a second one.
     */
    private static final String NAV_HEADER_TAG = "nav_header";

    /**
     * Not assigned here; a subclass sets it, and initializeActionBarDrawerToggle does nothing
     * while it is null.
     */
    protected Toolbar m_toolbar;
    /**
     * Also set by a subclass; while it is null, showSnackbar falls back to a toast.
     */
    protected CoordinatorLayout m_coordinatorLayout;
    /**
     * The dialog that dismissProgressDialog closes, and so every error helper with it; nothing
     * here assigns it.
     */
    protected ProgressDialog m_progDialog;
    public FragmentManager fragmentManager;
    protected BottomBar m_bottomBar;
    protected NavigationMenuAdapter m_menuAdapter;
    protected Typeface m_RobotoMedium;
    /**
     * Stays null unless the running application object is this app's Application.
     */
    protected Tracker m_tracker;
    /**
     * Nothing builds a client: the Google sign-in accepts null.
     */
    protected GoogleApiClient m_googleApiClient;

    /**
     * Copies of isUserLoggedIn() and getCurrentUserId(), refreshed on create, on resume and
     * whenever the session changes.
     */
    protected boolean m_userLoggedIn;
    /**
     * Starts as "" rather than null, the same default that getCurrentUserId returns.
     */
    protected String m_userId = "";

    /**
     * Null until initializeDrawerLayout finds content to wrap; every use of the drawer checks it
     * first.
     */
    private DrawerLayout m_drawerLayout;
    /**
     * The toggle bound to the current drawer; it is set back to null when a new drawer replaces
     * the old one.
     */
    private ActionBarDrawerToggle m_drawerToggle;

    /**
     * Hides the soft keyboard; returns false so the touched view still gets its click.
     */
    protected View.OnTouchListener m_hideKeyboardOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, and then the hiding is simply skipped.
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener m_navMenuOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the drawer first, so it is shut even when the action stays on this screen.
            if (m_drawerLayout != null) {
                m_drawerLayout.closeDrawers();
            }
            // The position indexes m_menuAdapter, the same adapter the list shows, because
            // initializeNavigationView sets both together.
            navItemAction(m_menuAdapter.getItem(position).getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();

        // The check keeps a different application class from causing a ClassCastException;
        // m_tracker then stays null.
        if (getApplication() instanceof Application) {
            m_tracker = ((Application) getApplication()).getDefaultTracker();
        }

        m_RobotoMedium = Typeface.createFromAsset(getAssets(), "font/Roboto-Medium.ttf");

        // Fills m_userLoggedIn and m_userId before a subclass's onCreate reads them after calling
        // super.
        refreshSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have logged in or out while this one was paused, so the copies are
        // read again.
        refreshSession();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (m_drawerLayout != null && m_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            m_drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar's up arrow goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------SESSION-----------------------

    private SharedPreferences getUserPreferences() {
        // Every session value comes from this one private preferences file; nothing is cached
        // apart from the two refreshed fields.
        return getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);
    }

    private void refreshSession() {
        m_userLoggedIn = isUserLoggedIn();
        m_userId = getCurrentUserId();
    }

    /**
     * Logged in once a token is stored together with the user it belongs to. The stored "expires"
     * is the token's lifetime in seconds (expires_in) without the time it was issued, so it cannot
     * tell an expired token; the server's 401 does (see reLogin).
     */
    public boolean isUserLoggedIn() {
        return !getUserToken().isEmpty() && !getUserPreferences().getString("user", "").isEmpty();
    }

    public String getUserToken() {
        return getUserPreferences().getString("token", "");
    }

    public String getCurrentUserId() {
        return getUserPreferences().getString("Id", "");
    }

    /**
     * The user kept by loadUser, or null when none is stored.
     */
    public User getCurrentUser() {
        // Parsed again on every call, so each getter below costs a preference read and a Gson
        // parse.
        String json = getUserPreferences().getString("user", "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, User.class);
        } catch (JsonSyntaxException e) {
            // Broken JSON under "user" counts as no user instead of crashing the caller.
            return null;
        }
    }

    public String getUserEmail() {
        User user = getCurrentUser();
        // A null user or a null email both give "", so callers can use isEmpty() without a null
        // check.
        return (user != null && user.getEmail() != null) ? user.getEmail() : "";
    }

    /**
     * The user's package, e.g. "Premium"; "" when logged out.
     */
    public String getPackageType() {
        User user = getCurrentUser();
        return (user != null && user.getPackage() != null) ? user.getPackage() : "";
    }

    public String getUserPackage() {
        // Returns the same value as getPackageType under another name.
        return getPackageType();
    }

    /**
     * Keeps the user as JSON under "user" and its id under "Id", the key the token refresh in
     * Application checks.
     */
    protected void saveUser(User user) {
        SharedPreferences.Editor edit = getUserPreferences().edit();
        edit.putString("user", new Gson().toJson(user));
        // A user without an id keeps whatever "Id" held before, for example the id a Google
        // sign-in stored in loadUser.
        if (user.getId() != null) {
            edit.putString("Id", user.getId());
        }
        // commit writes to disk before returning; refreshSession then copies the new values into
        // the fields.
        edit.commit();
        refreshSession();
    }

    /**
     * Reads the profile with IRetrofitUsers.loadUser and keeps it. isToken: tokenOrId is the access
     * token just stored by the password login; otherwise it is the user id of a Google sign-in, kept
     * under "Id", and the stored token is used. Then a Google sign-in shows
     * GoogleLoginSuccessScreen and any other login calls actionDashboard().
     */
    public void loadUser(String tokenOrId, boolean isToken, final boolean googleSignIn, Object unused) {
        String token = tokenOrId;

        // The Google sign-in path stores the id under "Id" first and uses the token that was saved
        // earlier for the request.
        if (!isToken) {
            SharedPreferences.Editor edit = getUserPreferences().edit();
            edit.putString("Id", tokenOrId);
            edit.commit();
            token = getUserToken();
        }

        IRetrofitUsers usersService = Settings.getRetrofit().create(IRetrofitUsers.class);
        Call<User> loadUser = usersService.loadUser("Bearer " + token);

        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // they can touch views and start screens.
        loadUser.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Both a success code and a body are needed; a 401 or an empty body ends in the
                // generic error, which also closes the progress dialog.
                if (response.isSuccessful() && response.body() != null) {
                    saveUser(response.body());
                    // Closed here because the success path calls no error helper that would close
                    // it.
                    dismissProgressDialog();

                    if (googleSignIn) {
                        startActivity(new Intent(BaseScreen.this, GoogleLoginSuccessScreen.class));
                        // finish() removes this screen, so back from the success screen does not
                        // return to it.
                        finish();
                    } else {
                        actionDashboard();
                    }
                } else {
                    showGenericError();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // ConnectException (nothing accepted the connection) and UnknownHostException (the
                // host name did not resolve) count as no network; timeouts and parse errors get
                // the generic message.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                } else {
                    showGenericError();
                }
            }
        });
    }

    /**
     * Opens LoginScreen with the extras it reads; the calling screen, which needs a session to
     * show anything, is finished.
     */
    public void login(boolean showBottomBar, boolean relogin, int selectedTab) {
        Intent i = new Intent(this, LoginScreen.class);
        // Sends whether to show the bottom bar, which tab to select and the "relogin" flag.
        i.putExtra("show_bottombar", showBottomBar);
        i.putExtra("bottombar_selected", selectedTab);
        i.putExtra("relogin", relogin);
        startActivity(i);
        finish();
    }

    /**
     * Clears the session, then restarts the app at screenName (a class of this package, e.g.
     * "LoginScreen"; HomeScreen when null) with extras.
     */
    public void logout(String screenName, Bundle extras) {
        SharedPreferences.Editor edit = getUserPreferences().edit();
        // Removes all six session keys, so isUserLoggedIn, getCurrentUser and getCurrentUserId all
        // report no user afterwards.
        edit.remove("token");
        edit.remove("expires");
        edit.remove("Id");
        edit.remove("user");
        edit.remove("username");
        edit.remove("password");
        edit.commit();
        refreshSession();

        if (screenName == null) {
            screenName = HomeScreen.class.getSimpleName();
        }

        Intent i = new Intent();
        // Swaps the simple name inside HomeScreen's full class name, so "LoginScreen" becomes
        // lordeRio.screens.LoginScreen; a name that is not a class of this package has no activity
        // to start.
        i.setClassName(this, HomeScreen.class.getName().replace("HomeScreen", screenName));
        if (extras != null) {
            i.putExtras(extras);
        }
        // Clears the task, so back cannot return to screens opened while logged in.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The server refused the stored token: it is dropped and the user logs in again. from names
     * the job that asked, e.g. "PostAdvert"; back returns to it.
     */
    public void reLogin(String from) {
        SharedPreferences.Editor edit = getUserPreferences().edit();
        // Only the token and its lifetime are removed; "user" and "Id" stay, yet isUserLoggedIn
        // turns false because it needs a token.
        edit.remove("token");
        edit.remove("expires");
        edit.commit();
        refreshSession();

        // Unlike login(), there is no finish() here, so this screen stays on the stack under
        // LoginScreen.
        startActivity(new Intent(this, LoginScreen.class));
    }

    /**
     * Called after a login has loaded the user. Nothing here; screens that log in override it.
     */
    public void actionDashboard() {
    }

    /**
     * Overridden by the screen that posts an advert.
     */
    public void postAdvert() {
    }

    /**
     * Row tap of LeadsMessageAdapter; overridden by the screen that hosts it.
     */
    public void openLeadMessage(LeadMessage lead, String title) {
    }

    //----------------------NAVIGATION-----------------------

    /**
     * Puts the screen's content inside the drawer of base_drawer. Done once per content view:
     * setContentView replaces the drawer, so it is wrapped again after one. Without content there
     * is no drawer.
     */
    private void initializeDrawerLayout() {
        // The platform frame that holds whatever setContentView put in.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        // Returns early in three cases: there is no frame yet, this drawer already wraps the
        // content (so repeated calls cost nothing), or nothing has been set.
        if (content == null || (m_drawerLayout != null && m_drawerLayout.getParent() == content)
                || content.getChildCount() == 0) {
            return;
        }

        // Inflated with content as parent only for its layout params; it is attached below, once
        // the old views have been moved in.
        m_drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.base_drawer, content, false);
        FrameLayout flContent = (FrameLayout) m_drawerLayout.findViewById(R.id.base_flContent);

        // Always takes child 0 because each removal shifts the rest down; the loop ends when the
        // frame is empty.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeView(child);
            flContent.addView(child, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        content.addView(m_drawerLayout);
        // The old toggle belonged to the replaced drawer; clearing it stops
        // initializeActionBarDrawerToggle from trying to remove it from the new one.
        m_drawerToggle = null;
    }

    /**
     * Builds the drawer menu for the current session; safe to call on every resume.
     */
    public void initializeNavigationView() {
        initializeDrawerLayout();

        // Rebuilt on each call from the current login state and package, so the drawer rows follow
        // a login or logout.
        m_menuAdapter = new NavigationMenuAdapter(this, R.layout.nav_item_row, isUserLoggedIn(), getPackageType());

        if (m_drawerLayout != null) {
            ListView lvNavMenu = (ListView) m_drawerLayout.findViewById(R.id.base_lvNavMenu);
            lvNavMenu.setAdapter(m_menuAdapter);
            lvNavMenu.setOnItemClickListener(m_navMenuOnItemClickListener);

            // Adds the header only once; commitAllowingStateLoss lets this run after the state was
            // saved without throwing IllegalStateException.
            if (getSupportFragmentManager().findFragmentByTag(NAV_HEADER_TAG) == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.base_flNavHeader, new NavigationHeaderFragment(), NAV_HEADER_TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * The navigation button of m_toolbar (set as the action bar first) opens and closes the drawer.
     */
    public void initializeActionBarDrawerToggle() {
        initializeDrawerLayout();

        if (m_drawerLayout == null || m_toolbar == null) {
            return;
        }

        if (m_drawerToggle != null) {
            // Removing the previous toggle keeps repeated calls from stacking listeners on the
            // same drawer.
            m_drawerLayout.removeDrawerListener(m_drawerToggle);
        }

        // No content descriptions: 0 keeps the toolbar's own.
        m_drawerToggle = new ActionBarDrawerToggle(this, m_drawerLayout, m_toolbar, 0, 0);
        m_drawerLayout.addDrawerListener(m_drawerToggle);
        // Makes the navigation icon match whether the drawer is open now.
        m_drawerToggle.syncState();
    }

    /**
     * "navGoToActivity" opens the class named in args[0]; account rows carry their title as the
     * function.
     */
    private void navItemAction(NavItemAction action) {
        // The function is first compared with "navGoToActivity" and then with string resources, so
        // an account row's function must equal the label in the device's current language.
        String function = action.getFunction();

        if ("navGoToActivity".equals(function)) {
            // Args[0] is a full class name and is compared with getClass().getName(), for example
            // "lordeRio.screens.HomeScreen".
            String screen = action.getArgs()[0];
            // Tapping the row of the current screen only closes the drawer.
            if (!screen.equals(getClass().getName())) {
                Intent i = new Intent();
                i.setClassName(this, screen);
                startActivity(i);
            }
        } else if (getString(R.string.nav_logout).equals(function)) {
            logout(HomeScreen.class.getSimpleName(), null);
        } else if (getString(R.string.nav_register).equals(function)) {
            startActivity(new Intent(this, RegisterScreen.class));
        } else if (getString(R.string.nav_change_password).equals(function)) {
            startActivity(new Intent(this, ChangePasswordScreen.class));
        } else if (getString(R.string.nav_update_profile).equals(function)) {
            startActivity(new Intent(this, UpdateProfileScreen.class));
        }
    }

    /**
     * Opens the screen of a bottom bar item, unless it is this screen.
     */
    public void bottomBarGoToActivity(int menuItemId, String backActivity) {
        Class<?> screen = null;

        if (menuItemId == R.id.bbm_home) {
            screen = HomeScreen.class;
        } else if (menuItemId == R.id.bbm_search) {
            screen = RefineSearchScreen.class;
        } else if (menuItemId == R.id.bbm_alerts) {
            screen = MyAlertsListScreen.class;
        } else if (menuItemId == R.id.bbm_leads) {
            screen = MyLeadsListScreen.class;
        }

        // An id outside the four above, or this screen's own item, starts nothing.
        if (screen != null && !screen.equals(getClass())) {
            Intent i = new Intent(this, screen);
            if (backActivity != null) {
                i.putExtra("back_activity", backActivity);
            }
            startActivity(i);
        }
    }

    //----------------------CATEGORIES-----------------------

    /**
     * The section (a Category.SECTIONS label, e.g. "Vehicles") of the first category with this
     * name.
     */
    public String getBaseCategory(String categoryName) {
        // Names can repeat across parents, so a shared name takes the section of whichever row the
        // query returns first.
        return getSection(findCategory("name = ?", categoryName));
    }

    /**
     * The section (a Category.SECTIONS label, e.g. "Commercial Vehicles and Machinery") of the
     * category with this id.
     */
    public String getBaseCategoryById(String categoryId) {
        return getSection(findCategory("category_id = ?", categoryId));
    }

    /**
     * The category's type id ("Motoring", "Commercial", "General", ...), or "" when unknown.
     */
    public String getCategoryTypeById(String categoryId) {
        Category category = findCategory("category_id = ?", categoryId);
        return (category != null && category.getCategoryTypeId() != null) ? category.getCategoryTypeId() : "";
    }

    private Category findCategory(String where, String value) {
        // A null value returns null without a query, and getSection turns that into the catch-all.
        if (value == null) {
            return null;
        }
        // Runs where as a Sugar ORM condition with value bound to the ?; when several rows match,
        // the first one is used.
        List<Category> categories = Category.find(Category.class, where, value);
        return categories.isEmpty() ? null : categories.get(0);
    }

    /**
     * A top-level category named as a section is that section; otherwise the top-level category's
     * type decides: Motoring is "Vehicles", Commercial is "Commercial Vehicles and Machinery",
     * Property, Jobs, Farming and Spares are their own sections, and General (or an unknown
     * category) is "Choose for me", the general catch-all.
     */
    private String getSection(Category category) {
        if (category == null) {
            return Category.CHOOSE_FOR_ME;
        }

        Category top = category;
        // Walks up parent ids to the top-level category for at most 10 steps: a category three
        // levels down arrives in 3, and parent ids that loop stop after 10 wherever the walk has
        // got to.
        for (int depth = 0; depth < 10 && top.getParentId() != null && !top.getParentId().isEmpty(); depth++) {
            Category parent = top.getParent();
            if (parent == null) {
                // A parent row missing from the database stops the walk at the highest category
                // found.
                break;
            }
            top = parent;
        }

        List<String> sections = Arrays.asList(Category.SECTIONS);
        // A top-level name that is itself a section label wins over the category's type.
        if (sections.contains(top.getName())) {
            return top.getName();
        }

        // Uses the top category's type, or the starting category's type when the top one has none.
        String type = top.getCategoryTypeId() != null ? top.getCategoryTypeId() : category.getCategoryTypeId();
        if (Category.MOTORING_CATEGORY.equals(type)) {
            return Category.MOTORING;
        } else if (Category.COMMERCIAL_CATEGORY.equals(type)) {
            return Category.COMMERCIAL;
        } else if (type != null && sections.contains(type)) {
            // Reached for a type such as "Property" that is also a section label.
            return type;
        }
        return Category.CHOOSE_FOR_ME;
    }

    //----------------------LOCATION-----------------------

    /**
     * Geocodes an address; null when it is not found.
     */
    public LatLng getLocationFromAddress(String address) {
        try {
            // Asks for one match; Geocoder blocks until it answers, so the calling thread waits.
            List<Address> addresses = new Geocoder(this).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (IOException | IllegalArgumentException e) {
            // IOException comes when the geocoder cannot be reached and IllegalArgumentException
            // for a null address; both end in null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "suburb,city,region,South Africa" from the advert's first location, skipping empty parts.
     */
    public String getAdvertAddress(Advert advert) {
        String address = "";

        if (advert != null && advert.getLocations() != null && !advert.getLocations().isEmpty()) {
            Location location = advert.getLocations().get(0);
            // The order is suburb, city, region; for example, no suburb, city "A" and region "B"
            // give "A,B" followed by the country.
            for (String part : new String[] { location.getSuburb(), location.getCity(), location.getRegion() }) {
                if (part != null && !part.isEmpty()) {
                    address += (address.isEmpty() ? "" : ",") + part;
                }
            }
        }

        // With no usable part the result is just Region.COUNTRY, never an empty string.
        return address.isEmpty() ? Region.COUNTRY : address + "," + Region.COUNTRY;
    }

    //----------------------UI HELPERS-----------------------

    /**
     * Selects the first KeyValue whose id equals key; with no match the selection stays.
     */
    @SuppressWarnings("unchecked")
    public void selectSpinnerItemBySpinnerKeyValue(Spinner spinner, String key) {
        // The spinner must hold an ArrayAdapter of KeyValue items; any other item type fails with
        // ClassCastException inside the loop.
        ArrayAdapter<KeyValue> adapter = (ArrayAdapter<KeyValue>) spinner.getAdapter();

        if (adapter == null || key == null) {
            return;
        }

        for (int position = 0; position < adapter.getCount(); position++) {
            // Calling equals on key rather than on the item's id copes with items whose id is
            // null.
            if (key.equals(adapter.getItem(position).getId())) {
                spinner.setSelection(position);
                break;
            }
        }
    }

    public ProgressDialog getProgressDialog(Context context) {
        // Only builds the dialog; a caller shows it and must store it in m_progDialog for the
        // error helpers to close it.
        return new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
    }

    private void dismissProgressDialog() {
        try {
            // Only a dialog that is showing gets dismissed, so a second call does nothing.
            if (m_progDialog != null && m_progDialog.isShowing()) {
                m_progDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // Dismissing after the screen's window is gone throws IllegalArgumentException; it is
            // logged and ignored.
            e.printStackTrace();
        }
    }

    /**
     * Shown on the screen's coordinator layout, or as a toast when it has none.
     */
    public void showSnackbar(String message) {
        if (m_coordinatorLayout != null) {
            Snackbar.make(m_coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        } else {
            showToast(message, null);
        }
    }

    /**
     * Ends the screen's progress dialog, as every caller shows a toast when its request is over.
     */
    public void showToast(String message, Object unused) {
        dismissProgressDialog();
        // A null message falls back to the generic error text.
        makeToast(message != null ? message : getString(R.string.an_error_has_occurred), true);
    }

    public void showGenericError() {
        dismissProgressDialog();
        showSnackbar(getString(R.string.an_error_has_occurred));
    }

    /**
     * onScreen: the message goes on the screen; otherwise on view (a list) when there is one.
     */
    public void showConnectionError(boolean onScreen, View view) {
        dismissProgressDialog();
        String message = getString(R.string.network_not_available);

        // Needs a view that is still in a layout; Snackbar.make throws IllegalArgumentException
        // when it finds no parent to show in, and then the message goes to the screen as usual.
        if (!onScreen && view != null && view.getParent() != null) {
            try {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        showSnackbar(message);
    }
}
