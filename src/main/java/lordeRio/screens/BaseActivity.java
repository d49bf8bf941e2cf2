/*
 * Supplies every screen with shared navigation, toast, dialog and back-button behaviour. The
 * goToActivity methods build an explicit Intent from the current screen to the target class,
 * optionally add extras and flags, start it, and can finish this activity. Each of them except the
 * for-result variant does nothing when both classes share a simple name, compared ignoring case.
 * makeToast posts its work to the UI thread, so any thread may call it. onBackPressed keeps a flag
 * that a Handler clears two seconds later, so the root screen of a task exits only on a second
 * press within that window.
 */
package lordeRio.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Set by the first BACK press on the task root and cleared by a delayed Handler post; while it
     * is true, the next BACK press gets the default handling.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts newScreen unless it has the same simple class name as currentScreen, ignoring case,
     * so a screen cannot relaunch itself through this call. A flags value of 0 means no flags are
     * set, and finish() acts on this activity rather than on currentScreen.
     */
    public void goToActivity(BaseActivity currentScreen, Class<? extends Activity> newScreen, int flags, boolean shouldFinish) {

        if (!currentScreen.getClass().getSimpleName().equalsIgnoreCase(newScreen.getSimpleName())) {

            Intent destination = new Intent(currentScreen, newScreen);

            if (flags != 0) {
                destination.setFlags(flags);
            }

            startActivity(destination);

            if (shouldFinish) {
                finish();
            }
        }
    }

    /**
     * Each overload repeats the same-name check. The chain ends in the five-argument form with
     * flags 0 and no finish.
     */
    public void goToActivityWithData(BaseActivity currentScreen, Class<? extends BaseActivity> newScreen, Bundle bundle) {

        if (!currentScreen.getClass().getSimpleName().equalsIgnoreCase(newScreen.getSimpleName())) {

            goToActivityWithData(currentScreen, newScreen, bundle, false);

        }
    }

    public void goToActivityWithData(BaseActivity currentScreen, Class<? extends BaseActivity> newScreen, Bundle bundle, Boolean finish) {

        if (!currentScreen.getClass().getSimpleName().equalsIgnoreCase(newScreen.getSimpleName())) {

            goToActivityWithData(currentScreen, newScreen, 0, bundle, finish);
        }
    }

    /**
     * A null bundle attaches no extras. finish is a boxed Boolean that is unboxed at its if, so a
     * null value throws NullPointerException.
     */
    public void goToActivityWithData(BaseActivity currentScreen, Class<? extends BaseActivity> newScreen, int flags, Bundle bundle, Boolean finish) {

        if (!currentScreen.getClass().getSimpleName().equalsIgnoreCase(newScreen.getSimpleName())) {

            Intent destination = new Intent(currentScreen, newScreen);

            if (bundle != null) {
                destination.putExtras(bundle);
            }

            if (flags != 0) {
                destination.setFlags(flags);
            }

            startActivity(destination);

            if (finish) {
                finish();
            }
        }
    }

    /**
     * Unlike the other navigation methods, this one has no same-screen check and never finishes.
     * The result comes back with requestCode through this activity's onActivityResult.
     */
    public void goToActivityWithDataForResult(BaseActivity currentScreen, Class<? extends BaseActivity> newScreen, Bundle bundle, int requestCode) {

        Intent destination = new Intent(currentScreen, newScreen);

        if (bundle != null) {

            destination.putExtras(bundle);
        }

        startActivityForResult(destination, requestCode);
    }

    /**
     * The Toast is built with the application context inside runOnUiThread, so network callbacks
     * and other background code can call this. Gravity is applied with zero x and y offsets.
     */
    public void makeToast(final CharSequence text, final int gravity, final boolean longDuration) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast t;

                if (longDuration) {
                    t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                } else {
                    t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                }

                t.setGravity(gravity, 0, 0);

                t.show();
            }
        });
    }

    /**
     * Centres the toast by default.
     */
    public void makeToast(CharSequence text, boolean longDuration) {


        makeToast(text, Gravity.CENTER, longDuration);
    }

    /**
     * Builds and shows a YES/NO dialog on the given context. The dialog is not returned, so the
     * caller cannot dismiss it directly.
     */
    public void showConfirmationDialog(Context context, DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {

        android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(context);
        builderSingle.setTitle("Are you sure?");
        builderSingle.setPositiveButton("YES", positiveClick);
        builderSingle.setNegativeButton("NO", negativeClick);

        builderSingle.show();
    }

    /**
     * A null or empty message becomes the default text. The dialog belongs to this activity and
     * cannot be cancelled, so the caller must keep the returned instance and dismiss it.
     */
    public ProgressDialog showProgressDialog(Context context, String message) {

        if (TextUtils.isEmpty(message))
            message = "Please Wait...";

        ProgressDialog progressDialog;

        progressDialog = new ProgressDialog(BaseActivity.this);

        progressDialog.setMessage(message);

        progressDialog.setCancelable(false);

        progressDialog.show();

        return progressDialog;
    }

    @Override
    public void onBackPressed() {
        // Screens below the task root go back normally; only the root asks for a second press.
        if (!isTaskRoot()) {
            super.onBackPressed();
        } else {

            if (doubleBackToExitPressedOnce) {

                super.onBackPressed();

            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please press BACK again to EXIT", Toast.LENGTH_SHORT).show();


                // After 2000 ms the flag resets, so a press later than that counts as a first
                // press again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        // Logs each resume and pause to standard output with the concrete screen's simple name.
        System.out.println("AppLock-"+this.getClass().getSimpleName()+"-onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        System.out.println("AppLock-"+this.getClass().getSimpleName()+"-onPause");
        super.onPause();
    }
}
