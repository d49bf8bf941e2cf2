/*
 * Registered as activity lifecycle callbacks, it tracks the foreground activity. When a screen
 * resumes after the app was away long enough, it asks an update service through Retrofit whether a
 * newer build exists. m_lostFocusDate is stamped on pause, stop and destroy, then read on resume
 * to measure the absence. A positive answer opens UpdateScreen with the Version attached, and a
 * forced update also clears the task and finishes the current screen.
 */
package lordeRio.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Version;
import lordeRio.retrofitInterfaces.IRetrofitUpdate;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.UpdateScreen;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SystemLifecycleChecker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set on create, start and resume. The Retrofit callbacks read it later, so toasts and the
     * update screen go to whichever activity is current when the answer arrives, not the one that
     * asked.
     */
    Activity m_currentActivity;
    private Date m_lostFocusDate;
    Activity m_previousActivity;
    String m_versionName;
    /**
     * Seconds that must pass before the next check. mustCheckVersion puts DEFAULT_TIMEOUT back
     * each time it measures a gap, so a larger value such as EXTENDED_TIMEOUT lasts for one resume
     * only.
     */
    protected int lockTimeOut = DEFAULT_TIMEOUT;
    public static final int DEFAULT_TIMEOUT = (5);
    public static final int EXTENDED_TIMEOUT = (60);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        m_currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("SystemLifecycleChecker", "resumed");
        m_currentActivity = activity;

        if (activity != null) {
            String screenName = activity.getClass().getSimpleName();
            // Resumes of splash and onboarding screens never trigger a check.
            if (!screenName.equalsIgnoreCase("SplashScreen")
                    && !screenName.equalsIgnoreCase("OnBoardingScreen")
                    && !screenName.equalsIgnoreCase("SystemLifecycleChecker"))
            {
                if (mustCheckVersion()) {
                    Log.i("SystemLifecycleChecker", "check version");
                    checkVersion(activity);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("SystemLifecycleChecker", "paused");

        String screenName = activity.getClass().getSimpleName();
        Log.i("SystemLifecycleChecker", "Screen name: " + screenName);


        if (!screenName.equalsIgnoreCase("SplashScreen")
                && !screenName.equalsIgnoreCase("OnBoardingScreen")) {
            m_lostFocusDate = new Date();
        } else {
            m_lostFocusDate = new Date();
            // A time 5000 ms after the epoch makes the measured gap decades long, so the next
            // resumed screen passes any timeout and checks at once.
            m_lostFocusDate.setTime(5000);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        m_previousActivity = activity;

        String screenName = activity.getClass().getSimpleName();

        if (!screenName.equalsIgnoreCase("SplashScreen") && !screenName.equalsIgnoreCase("OnBoardingScreen")) {
            // Stop and destroy overwrite the stamp from pause, so the gap is measured from the
            // last of these callbacks.
            m_lostFocusDate = new Date();
        } else {
            m_lostFocusDate = new Date();
            m_lostFocusDate.setTime(5000);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String screenName = activity.getClass().getSimpleName();

        if (!screenName.equalsIgnoreCase("SplashScreen") && !screenName.equalsIgnoreCase("OnBoardingScreen")) {
            m_lostFocusDate = new Date();
        } else {
            m_lostFocusDate = new Date();
            m_lostFocusDate.setTime(5000);
        }
    }

    private boolean mustCheckVersion() {
        boolean mustCheck = true;

        // A null date, as on the first resume or after a check has cleared it, means check now.
        if (m_lostFocusDate == null) {
            Log.i("SystemLifecycleChecker", "lostFocus null");
        } else {
            int currentTimeOut = lockTimeOut;
            lockTimeOut = DEFAULT_TIMEOUT;

            Date now = new Date();
            long now_ms = now.getTime();
            long lost_focus_ms = m_lostFocusDate.getTime();

            // Example: leaving at 10:00:00.000 and resuming at 10:00:07.500 gives 7500 / 1000 = 7
            // seconds, which meets the 5-second default, so the check runs; a 4.9-second gap
            // truncates to 4 and skips it. Math.abs keeps a backward clock change from producing a
            // negative gap.
            int secondsPassed = (int) ((now_ms - lost_focus_ms) / 1000);
            secondsPassed = Math.abs(secondsPassed);

            Log.i("SystemLifecycleChecker", "seconds passed: " + secondsPassed);

            if (secondsPassed >= currentTimeOut) {
                m_lostFocusDate = null;
            } else {
                mustCheck = false;
            }
        }

        return mustCheck;
    }

    private void checkVersion(final Activity activity) {
        try {
            final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            m_versionName =  pInfo.versionName;

            Log.i("SystemLifecycleChecker", "Checking version");

            IRetrofitUpdate updateService = Settings.getUpdateRetrofit().create(IRetrofitUpdate.class);
            // Sends the app id string resource, package name, versionName and versionCode. enqueue
            // runs the call in the background and delivers the callbacks on the main thread.
            Call<Version> getUpdate = updateService.getUpdateAvailable(activity.getString(R.string.app_guid), pInfo.packageName, pInfo.versionName, pInfo.versionCode);

            getUpdate.enqueue(new Callback<Version>() {
                @Override
                public void onResponse(Call<Version> call, Response<Version> response) {
                    if (response.isSuccessful()) {
                        Version version = response.body();

                        if (version != null) {
                            if (version.getShouldUpdate() || version.getForceUpdate()) {
                                // A target name takes precedence over a build number. Installed
                                // 2.1 against target 2.2 updates, while equal names skip even when
                                // builds differ. Only when no name is given does a higher target
                                // build trigger the update, e.g. 42 over an installed 40.
                                if (version.getToVersionName() != null) {
                                    if (!pInfo.versionName.equals(version.getToVersionName())) {
                                        update(version);
                                    }
                                } else {
                                    if (version.getToBuildNumber() > 0) {
                                        if (pInfo.versionCode < version.getToBuildNumber())
                                            update(version);
                                    }
                                }
                            }
                        } else {
                            // A successful response with an empty body shows the send-error toast.
                            // The cast requires the current activity to be a BaseScreen.
                            if (m_currentActivity != null)
                                ((BaseScreen)m_currentActivity).showToast(m_currentActivity.getString(R.string.message_send_error),null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Version> call, Throwable t) {
                    // Every failure, whether network or otherwise, shows the same send-error toast
                    // on the current screen.
                    if (m_currentActivity != null) {
                        if ((t instanceof ConnectException)
                                || (t instanceof UnknownHostException)) {
                            ((BaseScreen)m_currentActivity).showToast(m_currentActivity.getString(R.string.message_send_error),null);
                        } else {
                            ((BaseScreen)m_currentActivity).showToast(m_currentActivity.getString(R.string.message_send_error),null);
                        }
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void update(Version version) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("version", version);

        Log.i("SystemLifecycleChecker", "Checking version: Force Update - " + version.getForceUpdate());

        if (m_currentActivity != null) {

            Intent intent = new Intent(m_currentActivity, UpdateScreen.class);

            // A forced update starts UpdateScreen in a fresh task that replaces every existing
            // screen, so back cannot return to the app.
            if (version.getForceUpdate())
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtras(bundle);
            m_currentActivity.startActivity(intent);

            // Finishing the current screen as well leaves UpdateScreen as the only screen.
            if (version.getForceUpdate())
                m_currentActivity.finish();
        }
    }
}
