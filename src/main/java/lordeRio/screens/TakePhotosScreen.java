/*
 * Adds photos to an advert, either a new one or one being edited, through a
 * TakePhotoRelativeLayout. onCreate reads the advert and its source from the intent extras,
 * choosing edit mode when the advert has an id, and clears any app-wide permission flag whose
 * permission is not held. If the device has a camera, it requests read storage, write storage and
 * camera in that order, with each grant in onSuccessfulPermission requesting the next. Gallery
 * images go through the Crop library, pick then square crop, before Utils hands them to the
 * layout. Back must be pressed twice within three seconds to leave.
 */
package lordeRio.screens;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.enums.AdvertModeEnum;
import lordeRio.retrofitInterfaces.IPermissionCallback;
import lordeRio.tools.PermissionChecker;
import lordeRio.tools.Utils;
import lordeRio.ui.TakePhotoRelativeLayout;

public class TakePhotosScreen extends BaseScreen implements IPermissionCallback {

    private TakePhotoRelativeLayout m_takePhotoRelativeLayout;
    private Advert m_advert;
    private String m_from;
    /**
     * EDIT when the passed advert has an id, and NEW in every other case, including no extras or
     * no advert.
     */
    protected AdvertModeEnum m_mode;
    /**
     * Request code for the section screen, checked after the two Crop codes in onActivityResult,
     * so it must differ from them to be reached.
     */
    private int SECTION_SELECT_REQUEST_CODE = 1;
    public String broaderCategory;

    /**
     * True for three seconds after a first back press; a second press while it is true leaves the
     * screen.
     */
    private boolean m_backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.changeStatusBarVisibility(false, getWindow());
        setContentView(R.layout.activity_take_photo_screen);
        initializeToolBar();

        m_takePhotoRelativeLayout = (TakePhotoRelativeLayout) findViewById(R.id.tfs_tprlTakePhotoView);

        // get advert from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any of these extras may be missing, in which case the Bundle returns null.
            broaderCategory = bundle.getString("place_ad_category_name");
            m_advert = (Advert) bundle.getSerializable("advert");
            m_from = bundle.getString("from");

            m_takePhotoRelativeLayout.setFrom(m_from);

            if (m_advert != null) {
                if (m_advert.getId() != null) {
                    m_mode = AdvertModeEnum.EDIT;
                    m_takePhotoRelativeLayout.setMode(TakePhotoRelativeLayout.MODE.EDIT);
                } else {
                    m_mode = AdvertModeEnum.NEW;
                    m_takePhotoRelativeLayout.setMode(TakePhotoRelativeLayout.MODE.SELL);
                }

                // Only a passed advert is loaded into the layout; without one the layout has only
                // its mode set.
                m_takePhotoRelativeLayout.initView(m_advert);
            } else {
                m_mode = AdvertModeEnum.NEW;
                m_takePhotoRelativeLayout.setMode(TakePhotoRelativeLayout.MODE.SELL);
            }
        } else {
            m_mode = AdvertModeEnum.NEW;
            m_takePhotoRelativeLayout.setMode(TakePhotoRelativeLayout.MODE.SELL);
        }

        // Only missing grants are written to the shared flags, so a flag left true elsewhere is
        // reset when the permission is no longer held, while a false flag becomes true only in
        // onSuccessfulPermission.
        Boolean hasCameraAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Boolean hasReadAccess = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        Boolean hasWriteAccess = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasCameraAccess) {
            Application.CAN_TAKE_PHOTOS = false;
        }

        if (!hasReadAccess) {
            Application.CAN_READ_STORAGE = false;
        }

        if (!hasWriteAccess) {
            Application.CAN_WRITE_STORAGE = false;
        }

        // With no camera, no permission is requested; the dialog's OK sends the user on to the
        // section screen.
        int numCameras = Camera.getNumberOfCameras();

        if (numCameras > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    PermissionChecker.getInstance(TakePhotosScreen.this, TakePhotosScreen.this).permissionsCheck(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });

        } else {
            showNoCameraDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
                // A pick without a data URI is dropped without feedback.
                if (result.getData() != null) {
                    beginCrop(result.getData());
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                Utils.handleImagesFromCrop(result, getContentResolver(), m_takePhotoRelativeLayout, this);
                // The ready-for-sale state is refreshed only when the layout holds an advert.
                if (m_takePhotoRelativeLayout.getAdvert() != null) {
                    m_takePhotoRelativeLayout.updateItemReadyForSale();
                }
            } else if (requestCode == SECTION_SELECT_REQUEST_CODE) {
                // received sectionSelect action
                m_advert = (Advert) result.getExtras().getSerializable("advert");
            }
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, so each one overwrites the last; the output is
        // square and at most 512 by 512 pixels.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        Crop.of(source, destination).asSquare().withMaxSize(512, 512).start(this);
    }

    private void initializeToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The picked image comes back to onActivityResult under the Crop pick request code.
     */
    public void onOpenFileChooserEvent() {
        Crop.pickImage(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_takePhotoRelativeLayout != null) {
            m_takePhotoRelativeLayout.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_takePhotoRelativeLayout != null) {
            m_takePhotoRelativeLayout.onResume();
        }
    }

    /**
     * The toast text depends on the advert: an advert with a non-empty id gets the discard-changes
     * message, and every other case, including no advert, gets the discard-the-ad message.
     * Example: an id of "" fails the middle test because isEmpty is true and falls through to the
     * discard-the-ad message.
     */
    @Override
    public void onBackPressed() {
        if (!m_backPressed) {
            String strMsg = "";
            if (m_advert == null) {
                strMsg = "Press back again to discard the ad";
            } else if (m_advert.getId() != null && (m_advert.getId() == null || !m_advert.getId().isEmpty())) {
                if (m_advert.getId() != null && !m_advert.getId().isEmpty()) {
                    strMsg = "Press back again to discard any changes to ad";
                }
            } else {
                strMsg = "Press back again to discard the ad";
            }
            final String msg = strMsg;
            //When the back button is pressed we want to toast up a message.
            //If they press back again within 3 seconds then leave the activity
            m_backPressed = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });

            // Created on the UI thread, so the reset runs on the same thread as the presses; after
            // 3000 ms a press counts as a first press again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_backPressed = false;
                }
            }, 3000);
        } else {
            //Otherwise the user doesn't really care now does he :P
            super.onBackPressed();
        }
    }

    /**
     * Shown only when the device reports no cameras; tapping OK continues to ad placement.
     */
    void showNoCameraDialog() {

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.alert_dialog_no_camera_title));
        ab.setMessage(getString(R.string.alert_dialog_no_camera_message)).setPositiveButton(R.string.alert_dialog_ok, m_noCameraDialogClickListener)
                .show();
    }

    private DialogInterface.OnClickListener m_noCameraDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    continueToAdPlacement();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Sends a new empty Advert to the section screen and waits for its result under
     * SECTION_SELECT_REQUEST_CODE, keeping this screen open underneath.
     */
    public void continueToAdPlacement() {
        Intent i = new Intent(this, SelectSectionScreen.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("advert", new Advert());
        i.putExtras(bundle);

        startActivityForResult(i, SECTION_SELECT_REQUEST_CODE);
    }

    /**
     * Permissions are compared by reference with the Manifest constants, so the checker must pass
     * back the same string objects it was given. A null permission marks all three as granted at
     * once.
     */
    @Override
    public void onSuccessfulPermission(String permission) {
        if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
            Application.CAN_READ_STORAGE = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    PermissionChecker.getInstance(TakePhotosScreen.this, TakePhotosScreen.this).permissionsCheck(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        } else if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            // Write access is recorded only if read access was recorded earlier; the chain moves
            // on to the camera request either way.
            if (Application.CAN_READ_STORAGE) {
                Application.CAN_WRITE_STORAGE = true;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    PermissionChecker.getInstance(TakePhotosScreen.this, TakePhotosScreen.this).permissionsCheck(Manifest.permission.CAMERA);
                }
            });
        } else if (permission == Manifest.permission.CAMERA) {
            // The camera grant is recorded first, so the gallery button appears once read access
            // has been granted too.
            Application.CAN_TAKE_PHOTOS = true;
            if (Application.CAN_TAKE_PHOTOS && Application.CAN_READ_STORAGE) {
                if (m_takePhotoRelativeLayout != null) {
                    m_takePhotoRelativeLayout.showGalleryButton();
                }
            }
        } else if (permission == null) {
            Application.CAN_TAKE_PHOTOS = true;
            Application.CAN_READ_STORAGE = true;
            Application.CAN_WRITE_STORAGE = true;
            if (m_takePhotoRelativeLayout != null) {
                m_takePhotoRelativeLayout.showGalleryButton();
            }
        }
    }

    /**
     * A refusal does nothing, so the chain stops at the refused permission and later ones are not
     * requested.
     */
    @Override
    public void onFailurePermission(String permission) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Obtained the same way as for the requests, then given the system's answer.
        PermissionChecker permissionChecker = PermissionChecker.getInstance(this, this);
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
