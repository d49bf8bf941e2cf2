/*
 * Results reach this class only when the host activity passes them to onRequestPermissionsResult.
 * getInstance hands out one shared checker that is rebound to whichever screen and callback ask
 * last. On API 23 and up it checks the permission, requests it, or sends the user to app settings;
 * older systems report success at once. The rationale check returns false both before the first
 * request and after a "don't ask again" denial. A stored flag per screen and permission tells
 * these two cases apart.
 */
package lordeRio.tools;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import lordeRio.application.R;
import lordeRio.retrofitInterfaces.IPermissionCallback;

/**
 * Runs the Android runtime permission flow for one permission at a time and reports the outcome
 * through IPermissionCallback. Each permissionsCheck call overwrites the permission, request code
 * and messages, so results are matched only against the latest request.
 */
public class PermissionChecker {
    private String m_manifestPermission;

    private Activity m_mainActivity;
    private IPermissionCallback m_callback;
    private String m_deniedMsg, m_deniedNeverAskMsg, m_deniedNeverAskTitle;
    /**
     * Set from the constants below by permissionsCheck, then compared in
     * onRequestPermissionsResult so that results for other requests are ignored.
     */
    private int m_requestCode;
    /**
     * getInstance creates this on its first call and rebinds its activity and callback on every
     * later call.
     */
    private static PermissionChecker instance=null;
    private final static int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 200;
    private final static int PERMISSIONS_REQUEST_LOCATION = 201;
    private final static int PERMISSIONS_REQUEST_CAMERA= 202;
    private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=204;

    /**
     * Calling the public constructor directly makes a separate checker that leaves the shared
     * instance untouched.
     */
    public PermissionChecker(IPermissionCallback callback,Activity activity){
        m_mainActivity=activity;
        m_callback=callback;
    }
    public static PermissionChecker getInstance(IPermissionCallback callback, Activity activity){
        if(instance==null)
        {
            instance= new PermissionChecker(callback,activity);
            return instance;
        }
        else {
            // The one instance serves the screen asking now, not the first (maybe finished) one.
            instance.m_mainActivity = activity;
            instance.m_callback = callback;
            return instance;
        }

    }
    @TargetApi(Build.VERSION_CODES.M)
    public void permissionsCheck(String type) {
        // A type that matches none of the three branches keeps the permission, request code and
        // messages from the previous call.
        if (type==Manifest.permission.READ_EXTERNAL_STORAGE){
            m_manifestPermission= Manifest.permission.READ_EXTERNAL_STORAGE;
            m_requestCode= PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
            m_deniedMsg= "Without this permission the app is unable to read your photos?";
            m_deniedNeverAskTitle="Unable to get your photos";
            m_deniedNeverAskMsg= "You have denied the permission to read your photos. Please go to app settings and allow permission";
        }
        else if (type==Manifest.permission.WRITE_EXTERNAL_STORAGE)
        {
            m_manifestPermission=Manifest.permission.WRITE_EXTERNAL_STORAGE;
            m_requestCode=PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
            m_deniedMsg= "Without this permission the app is unable to save your photos?";
            m_deniedNeverAskTitle="Unable to save your photos";
            m_deniedNeverAskMsg= "You have denied the permission to read your photos. Please go to app settings and allow permission";
        }
        else if (type==Manifest.permission.CAMERA){
            m_manifestPermission= Manifest.permission.CAMERA;
            m_requestCode= PERMISSIONS_REQUEST_CAMERA;
            m_deniedMsg= "Without this permission the app is unable to take photos?";
            m_deniedNeverAskTitle="Unable to start camera";
            m_deniedNeverAskMsg= "You have denied the permission to start your camera. Please go to app settings and allow permission";
        }
        // Below API 23, permissions are granted at install time, so success is reported without
        // asking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStatus = ActivityCompat.checkSelfPermission(m_mainActivity, m_manifestPermission);
            boolean should=ActivityCompat.shouldShowRequestPermissionRationale(m_mainActivity,m_manifestPermission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
//                should is TRUE if the permission was denied before without "don't ask again"
                if (should) {
                    requestPermission();
                } else  {
//                    should is False if it's the first time you are asking or if you asked with Don't ask again check
                    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(m_mainActivity);
                    // The key records, per screen and permission, that the system dialog was shown
                    // once. For an activity class named ProfileScreen asking for CAMERA it is
                    // "ProfileScreen-android.permission.CAMERA". Because it includes the class
                    // name, another screen asking for the same permission is treated as a first
                    // request.
                    String pref = m_mainActivity.getClass().getSimpleName() + "-" + m_manifestPermission;
                    boolean hasPreferences = myPrefs.getBoolean(pref, false);
                    if (!hasPreferences) {
                        SharedPreferences.Editor editor = myPrefs.edit();
                        editor.putBoolean(pref,true);
                        // commit writes synchronously, so the flag is stored before the system
                        // dialog appears.
                        editor.commit();
                        requestPermission();
                    } else {
//                        Report that the user has to go to Settings, since they said "don't ask again" before.
                        promptSettings();
                    }
                }
            }
            else {
                if(m_callback!=null){
                    m_callback.onSuccessfulPermission(m_manifestPermission);
                }
            }
        } else {
            if(m_callback!=null){
                m_callback.onSuccessfulPermission(m_manifestPermission);
            }
        }
    }
    private void requestPermission() {
        // The outcome arrives asynchronously in the activity's onRequestPermissionsResult, which
        // has to pass it on to this class's method of the same name.
        ActivityCompat.requestPermissions(m_mainActivity, new String[] {m_manifestPermission}, m_requestCode);
    }
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode==m_requestCode) {
            // Android delivers empty result arrays when the request is interrupted; that case
            // leads to no callback at all.
            boolean hasResults=grantResults.length > 0;

            if (hasResults) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(m_callback!=null){
                        m_callback.onSuccessfulPermission(m_manifestPermission);
                    }
                } else if ((grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    // After a denial, a true rationale means the "don't ask again" box was left
                    // unticked, so a retry is offered. False means the user also chose not to be
                    // asked again, so the settings prompt follows.
                    boolean should=ActivityCompat.shouldShowRequestPermissionRationale(m_mainActivity,m_manifestPermission);
                    if(should){
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_mainActivity, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle("Permission Denied");
                        builder.setMessage(m_deniedMsg);
                        builder.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(m_callback!=null){
                                    m_callback.onFailurePermission(m_manifestPermission);
                                }
                                dialog.dismiss();
                            }
                        });
                        // Retry asks the system again with the same permission and request code,
                        // so its result comes back through this method.
                        builder.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermission();

                            }
                        });
                        builder.show();
                    }
                    else {
                        promptSettings();
                    }
                    return;
                }
            }


        }
    }
    /**
     * Used when the system will no longer show the permission dialog. Cancel reports failure,
     * while going to settings reports nothing, so the caller learns the outcome only from a later
     * permissionsCheck.
     */
    private void promptSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_mainActivity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(m_deniedNeverAskTitle);
        builder.setMessage(m_deniedNeverAskMsg);
        builder.setPositiveButton("go to Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToSettings();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(m_callback!=null){
                            m_callback.onFailurePermission(m_manifestPermission);
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
    private void goToSettings() {
        // Opens this app's details page in system settings, where the user can grant the
        // permission by hand.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + m_mainActivity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts settings in its own task, apart from the activity's back stack.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_mainActivity.startActivity(myAppSettings);
    }


}
