/*
 * Sets up the process and holds state shared across the app. onCreate loads the network
 * environment, opens the Sugar database, and starts crash reporting and push notifications. It
 * also schedules a background login that renews the stored access token every ten minutes while a
 * user id is saved. Static fields expose the application context, the current activity and the
 * advertising id; the advertising id is fetched on a separate thread, so it stays an empty string
 * until that thread finishes. Settings.construct must run before the scheduled login, which builds
 * its client from the chosen environment.
 */
package lordeRio.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.onesignal.OneSignal;
import com.orm.SugarContext;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lordeRio.models.AccessToken;
import lordeRio.models.Category;
import lordeRio.retrofitInterfaces.IRetrofitUsers;
import lordeRio.screens.AdvertDetailsScreen;
import lordeRio.tools.SystemLifecycleChecker;
import lordeRio.tools.Utils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Application extends MultiDexApplication {

    public static Category CURRENT_CATEGORY;
    public static Category BASE_CATEGORY;

    /**
     * Set in the constructor, before onCreate, so getContext returns this instance from any later
     * point in the process.
     */
    private static Context m_instance;
    public static int MODE = 1;
    public static String ADVERTISER_ID = "";

    /**
     * Plain mutable lists shared process-wide: any caller can add or remove ids, and every reader
     * sees the change.
     */
    public static ArrayList<Integer> SEARCH_EXCLUDE_CATEGORIES = new ArrayList<>(Arrays.asList(5, 894,
            400, 401, 402, 883, 929, 910, 911, 912, 917, 918, 919, 920, 930, 931, 400, 401,
            882, 927, 926, 924, 923, 925));

    public static ArrayList<Integer> PLACE_ADVERT_EXCLUDE_CATEGORIES = new ArrayList<>(Arrays.asList(5,
            904,986, 884,885,886,887,888,889,890,891,892,893,894,895,896,897,898,899,900,901,902,903,905,906,907,
            400, 401, 402, 883, 929, 910, 911, 912, 917, 918, 919, 920, 930, 931, 400, 401,882, 927, 926, 924, 923, 925));

    public static boolean CAN_TAKE_PHOTOS = false;
    public static boolean CAN_READ_STORAGE = false;
    public static boolean CAN_WRITE_STORAGE = false;

    /**
     * Changes only through setActivity and is null until a caller sets it; CrashlyticsLogger falls
     * back to a fixed tag in that case.
     */
    private static Activity m_currentActivity;

    /**
     * Handle of the token-refresh task; runScheduler checks it so it does not start a second
     * periodic task.
     */
    static ScheduledFuture scheduleHandle;
    /**
     * A single worker thread, so refresh runs never overlap and never run on the main thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public Tracker m_tracker;
    public Intent m_viewAdvertIntent;

    public static Context getContext() {
        return m_instance;
    }
    public static Activity getActivity() {return m_currentActivity;}
    public static void setActivity(Activity activity){m_currentActivity = activity;}

    public Application() {
        m_instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before anything that builds a Retrofit client, because it sets the base URLs
        // and the log level.
        Settings.construct(this);

        // Initialize database
        SugarContext.init(getApplicationContext());

        // Initialise crashlytics
        Fabric.with(this, new Crashlytics());

        oneSignalInitialization();
        runScheduler();

        try {
            // Updates the device's security provider through Google Play services. If that fails,
            // the error is only printed and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // The advertising id lookup blocks and may not run on the main thread, so it gets its own
        // thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                getAdId(Application.this);
            }
        };

        thread.start();

        this.registerActivityLifecycleCallbacks(new SystemLifecycleChecker());

        // Built once and reused by every notification tap; each tap overwrites its advert_id
        // extra.
        m_viewAdvertIntent = new Intent(getApplicationContext(), AdvertDetailsScreen.class);
    }

    public void runScheduler()
    {
        // Schedules only when no task exists yet, or the previous one was cancelled and has
        // finished. Repeated calls therefore keep a single periodic refresh.
        if(scheduleHandle == null || (scheduleHandle.isCancelled() && scheduleHandle.isDone())){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences(
                            Settings.PreferenceName, Context.MODE_PRIVATE);

                    // Only refresh the token when a user id is stored
                    String userId = prefs.getString("Id", "");
                    if(!userId.isEmpty()){
                        login();
                    }
                }
            };

            // The first run is 15 seconds after scheduling, then every 600 seconds (ten minutes)
            // counted from each start.
            scheduleHandle = scheduler.scheduleAtFixedRate (runnable, 15, 600,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Re-authenticates with the stored username and password through the header Utils builds from
     * them, asking for a client_credentials grant. On success the new token and its expiry replace
     * the stored ones; on failure nothing stored changes.
     */
    private void login(){
        SharedPreferences prefs = getSharedPreferences(Settings.PreferenceName,MODE_PRIVATE);
        String username = prefs.getString("username","");
        String password = prefs.getString("password","");
        String userAuthenticator = Utils.getAuthorizationHeader(username,password);
        Retrofit retrofit = Settings.getRetrofit();

        IRetrofitUsers iRetrofitUser = retrofit.create(IRetrofitUsers.class);
        Call<AccessToken> call = iRetrofitUser.login(userAuthenticator, "client_credentials");
        call.enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                try{
                    if (response.isSuccessful()) {
                        AccessToken token = response.body();
                        SharedPreferences prefs = getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor userEditor = prefs.edit();
                        // A successful response with no body leaves token null; the resulting
                        // NullPointerException is caught below and nothing is saved.
                        userEditor.putString("token", token.getAccessToken()).putLong("expires", token.getExpires());
                        // commit writes synchronously, so the token is stored before the callback
                        // returns.
                        userEditor.commit();
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onTerminate() {
        // Android calls this only in emulated processes, so on a real device the database context
        // is not closed here.
        super.onTerminate();

        // Close database connection
        SugarContext.terminate();
    }

    private void oneSignalInitialization(){
        OneSignal.startInit(this).setNotificationOpenedHandler(new LorderioNotificationOpenedHandler()).init();
    }

    /**
     * Created lazily on first use; synchronized so concurrent callers share one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (m_tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            m_tracker = analytics.newTracker(R.xml.app_tracker);
        }

        return m_tracker;
    }

    private class LorderioNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
            try {
                if (additionalData != null) {
                    if (additionalData.has("advertId")) {
                        // The id is parsed as an int and turned back into a string, so an advertId
                        // of "0042" becomes "42". A non-numeric value throws, the catch below
                        // prints it, and no screen opens.
                        m_viewAdvertIntent.putExtra("advert_id", String.valueOf(Integer.parseInt(additionalData.getString("advertId"))));

                        // Started from the application context, so a new task is needed
                        m_viewAdvertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(m_viewAdvertIntent);
                    }
                }
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
    }

    /*****
     *
     * Get the device's AdvertiserID
     *
     */
    public static synchronized void getAdId(Context context) {
        AdvertisingIdClient.Info adInfo;

        // Runs only on API 19 and up; on older devices ADVERTISER_ID stays an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            adInfo = null;
            try {

                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // If the lookup failed, adInfo is still null; the NullPointerException is caught
                // and ADVERTISER_ID keeps its previous value.
                ADVERTISER_ID = adInfo.getId();
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
    }
}
