/*
 * Shows a live camera preview above a strip of ten photo slots and collects the photos that belong
 * to an Advert. Camera captures from the shutter button and files picked through the gallery
 * button both go through processPicture. It saves each one as a square JPEG and then calls
 * addPhotoToAdvert and addPhotoToView, which keep advert.getImages(), photoPaths and the photos
 * views aligned by slot index. Tapping a filled slot sets activeElement, opens the edit panel and
 * pauses the preview; the rotate, delete and ok buttons then act on that slot.
 * setVisibility(VISIBLE) resets all of this state and reopens the camera, and the sell buttons
 * hand the Advert to the next screen.
 */
package lordeRio.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.AdvertImage;
import lordeRio.retrofitInterfaces.IRetrofitImages;
import lordeRio.screens.AdvertPreviewScreen;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.PostAdvertCommercialScreen;
import lordeRio.screens.PostAdvertFarmingScreen;
import lordeRio.screens.PostAdvertGeneralScreen;
import lordeRio.screens.PostAdvertJobsScreen;
import lordeRio.screens.PostAdvertMotoringScreen;
import lordeRio.screens.PostAdvertPropertyScreen;
import lordeRio.screens.PostAdvertSparesScreen;
import lordeRio.screens.SelectSectionScreen;
import lordeRio.screens.TakePhotosScreen;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideImageLoader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Camera preview with a strip of up to ten photo slots and an edit panel. Slot index i means the
 * same photo in photos, photoPaths and the advert's images.
 */
public class TakePhotoRelativeLayout extends RelativeLayout implements SurfaceHolder.Callback, Camera.ShutterCallback {

    /**
     * EDIT and SELL change the toolbar title, decide whether initView reads image paths directly
     * (SELL) or downloads them (anything else), and decide whether closing the edit panel re-shows
     * the sell buttons (EDIT).
     */
    public enum MODE {EDIT, SELL}

    /**
     * Ten slot view ids in strip order. init builds photos and photoPaths from this array, so its
     * length is the slot count that the limit of 10 elsewhere matches.
     */
    private final int[] photosIds = {
            R.id.uitpv_tperlSellPhoto0,
            R.id.uitpv_tperlSellPhoto1,
            R.id.uitpv_tperlSellPhoto2,
            R.id.uitpv_tperlSellPhoto3,
            R.id.uitpv_tperlSellPhoto4,
            R.id.uitpv_tperlSellPhoto5,
            R.id.uitpv_tperlSellPhoto6,
            R.id.uitpv_tperlSellPhoto7,
            R.id.uitpv_tperlSellPhoto8,
            R.id.uitpv_tperlSellPhoto9
    };
    /**
     * Replaced with an empty Stack each time the view becomes visible.
     */
    Stack sellCategoryStack;
    /**
     * Reset to false whenever the view is set to any visibility other than VISIBLE.
     */
    boolean cameraPermissionRequested = false;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private AspectRatioView surfaceView;
    private View galleryButton;
    private View sellItem;
    private RelativeLayout processing;
    private View placeholder;
    private HorizontalScrollView photosScrollView;
    private LinearLayout photosContainer;
    private LinearLayout editContainer;
    private LinearLayout newContainer;
    private ImageView oldPhoto;
    private View cameraButton;
    private View deleteButton;
    private View okButton;
    private TextView toolbarTitle;
    private View rotateButton;
    private View focusIndicator;
    private Button sellButton;
    /**
     * Photo file paths; null marks an empty slot.
     */
    private ArrayList photoPaths;
    /**
     * Index of the slot open in the edit panel, or -1 when none is open. A slot's click handler
     * only acts while this is -1, so at most one slot is edited at a time. The ok and delete
     * handlers put it back to -1.
     */
    private int activeElement = -1;
    private Context context;
    /**
     * Slot views in display order. removePhotoFromView moves a cleared entry to the end, so this
     * list stays in the same order as photosContainer's children.
     */
    private ArrayList photos;
    /**
     * Number of filled slots. It drives the 10-photo limit in addPhotoToAdvert and addPhotoToView,
     * and scrollToPhoto uses it to reach the newest photo.
     */
    private int photosTaken = 0;
    /**
     * Toolbar code
     */
    private Toolbar toolbar;
    /**
     * Advert
     */
    private Advert advert = new Advert();
    /**
     * Null until setMode is called. initView compares it only with SELL, so a null mode takes the
     * download branch.
     */
    private MODE mode;
    private boolean isLightOn = false;
    private Bitmap glideBitmap = null;
    /**
     * Sensor orientation in degrees, set by setOrientation. processPicture applies it to camera
     * captures so the saved file matches what the preview showed.
     */
    private int rotated = 0;
    private GlideImageLoader m_imageLoader;
    private Drawable m_noImageDrawable;
    /**
     * Animation
     */
    private ValueAnimator animationStart;
    /**
     * When non-null, onSellItemClicked opens the preview screen instead of choosing a posting
     * form.
     */
    private String m_from;
    private View.OnClickListener galleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFileChooserEvent();
        }
    };
    /**
     * onClick events
     */
    private View.OnClickListener sellItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSellItemClicked();
        }
    };
    private View.OnClickListener processingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //nothing
        }
    };
    private View.OnClickListener rotateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Rotates the active slot's file 90 degrees and writes it back over the same path at
            // JPEG quality 100. It refreshes both the slot thumbnail and the edit preview with the
            // rotated bitmap.
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            String data = (String) photoPaths.get(activeElement);
            Bitmap bmp = getBitmapFromFile(data);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

            // Bitmap.createBitmap may return its source unchanged, so the source is recycled here
            // only when it is a different object from the result.
            if (!bmp.equals(rotatedBitmap) && bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }

            try {
                File file = new File(data);
                FileOutputStream fOut = new FileOutputStream(file);

                // The rotated image replaces the file in place, so photoPaths and the advert image
                // keep the same path string.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();

                ((TakePhotoElementRelativeLayout) photos.get(activeElement)).getImageView().setImageBitmap(rotatedBitmap);
                oldPhoto.setImageBitmap(rotatedBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A NEW image stays NEW after rotation. An image loaded as UNCHANGED becomes EDITED,
            // which makes itemHasBeenEdited report true.
            if (advert.getImages().get(activeElement).getState() != AdvertImage.STATE.NEW) {
                advert.getImages().get(activeElement).setState(AdvertImage.STATE.EDITED);
            }
            advert.getImages().get(activeElement).setImage(data);
            bmp.recycle();
        }
    };
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Capture only runs when the application-wide photo permission flag is set and a
            // camera is open.
            if (Application.CAN_TAKE_PHOTOS) {
                if (null != camera) {
                    // Shows the processing overlay, whose own click listener swallows taps, and
                    // detaches the shutter listener so a second takePicture cannot start while one
                    // is pending. Both are undone on the success path: setSinglePhotoToView hides
                    // the overlay and the callback reattaches the listener.
                    processing.setVisibility(View.VISIBLE);
                    cameraButton.setOnClickListener(null);

                    // This view is passed as the ShutterCallback and no raw callback is set; only
                    // the JPEG callback receives data.
                    camera.takePicture(TakePhotoRelativeLayout.this, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            processPicture(data, true);

                            // The camera stops its preview after taking a picture, so the preview
                            // is restarted here before the button is re-enabled.
                            camera.startPreview();
                            cameraButton.setOnClickListener(cameraListener);
                        }
                    });
                }
            }
        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((TakePhotoElementRelativeLayout) photos.get(activeElement)).setActivated(false);
            // Steps run in this order: close the panel (which restarts the preview), then remove
            // the advert image and then the slot at the same index. Both removals shift later
            // entries down by one, so slot i and image i still match afterwards.
            hideEditMode(true);
            removePhotoFromAdvert(activeElement);
            removePhotoFromView(activeElement);
            activeElement = -1;
        }
    };

    /**
     * Constructors
     */
    public TakePhotoRelativeLayout(Context context, AttributeSet attrs) {
        // Every constructor keeps the context and calls init. Later code casts that context to
        // TakePhotosScreen and BaseScreen.
        super(context, attrs);
        this.context = context;
        init();
    }

    public TakePhotoRelativeLayout(Context c) {
        super(c);
        this.context = c;
        init();
    }

    public TakePhotoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Lifecycle dispatchers
     */
    public void onPause() {
        // Frees the camera while the host is paused. onResume opens it again.
        releaseCamera();
    }

    public void onResume() {
        // Reopens the camera only when this view is shown and photos are allowed. The edit panel
        // is reset without animation and no slot stays active.
        if (getVisibility() == View.VISIBLE) {
            if (Application.CAN_TAKE_PHOTOS) {
                initCamera();
                hideEditMode(false);
                activeElement = -1;
            }
        }
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((TakePhotoElementRelativeLayout) photos.get(activeElement)).setActivated(false);
            // Closes the edit panel and keeps whatever changes the slot already has.
            hideEditMode(true);
            activeElement = -1;

            if (mode == MODE.EDIT) {
                sellButton.setVisibility(View.VISIBLE);
                sellItem.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns the largest power of two that still leaves both decoded sides at or above the
     * requested size. Example: a 3264x2448 image with 640x640 requested has halves 1632 and 1224.
     * Both exceed 640, so the factor becomes 2; at 2 the halves are 816 and 612, and 612 is not
     * above 640, so it stops and returns 2 (a 1632x1224 decode). An image already within the
     * bounds gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public void clearPhotos() {
        // Empties every path and thumbnail. The advert and photosTaken are left alone; initView
        // resets photosTaken right after calling this.
        for (int i = 0; i < photoPaths.size(); i++) {
            if (photoPaths.get(i) != null) {
                photoPaths.set(i, null);
            }
            ((TakePhotoElementRelativeLayout) photos.get(i)).setPhoto(null);
        }

        // With their listeners removed, empty slots cannot open the edit panel.
        for (Object view : photos.toArray()) {
            TakePhotoElementRelativeLayout photoView = (TakePhotoElementRelativeLayout) view;

            photoView.setOnClickListener(null);
            photoView.setActivated(false);
        }
        // Deletes files in the app data directory whose names start with "photo".
        removeAllFiles();
    }

    public Advert getAdvert() {
        return advert;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
        // Must run before initView, because initView chooses how to load images from mode.
        toolbarTitle.setText(mode == MODE.EDIT ? R.string.edit_item : R.string.sell_item);
    }

    /**
     * Gets Toolbar object
     *
     * @return Toolbar
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setFrom(String from) {
        this.m_from = from;
    }

    /**
     * Inits camera
     */
    public void initCamera() {
        if (Application.CAN_TAKE_PHOTOS) {
            // Any camera already held is released first, so repeated calls from onResume and
            // setVisibility never hold two instances.
            releaseCamera();

            camera = Camera.open();

            // Sizes, orientation, format and focus are all set before the preview starts.
            // chooseBestPreviewSize also gives the surface its aspect ratio.
            chooseBestPreviewSize();
            chooseBestPictureSize();
            setOrientation();
            setPictureFormat();
            setAutoFocus();

            // While the holder is still being created, attaching the display is left to
            // surfaceCreated, which starts the preview once the surface exists.
            if (!surfaceHolder.isCreating()) {
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                camera.startPreview();
            }

            // The gallery button needs both the write and the read storage flags. If either is
            // missing it is removed from the layout.
            if (Application.CAN_WRITE_STORAGE && Application.CAN_READ_STORAGE) {
                galleryButton.setVisibility(View.VISIBLE);
            } else {
                galleryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows gallery button.
     */
    public void showGalleryButton() {
        galleryButton.setVisibility(View.VISIBLE);
    }


    /**
     * Initializes view with advert
     *
     * @param advert
     */
    public void initView(Advert advert) {
        // clearPhotos runs first so no thumbnails from the previous advert stay behind. A null
        // argument keeps the current advert.
        clearPhotos();
        if (advert != null) {
            this.advert = advert;
        }

        final ArrayList<AdvertImage> images = this.advert.getImages();
        final int imageLength;

        if (images != null) {
            // Only ten slots exist, so extra images are removed from the advert itself. Example:
            // 12 images means entries 10 and 11 are dropped and imageLength is 10.
            if (images.size() > 10) {
                imageLength = 10;

                while (images.size() > 10) {
                    this.advert.getImages().remove(10);
                }

            } else {
                imageLength = images.size();
            }
            // clearPhotos emptied every slot; the advert's images fill the first ones.
            photosTaken = imageLength;

            for (int i = 0; i < imageLength; i++) {
                // Each loaded image starts as UNCHANGED, so itemHasBeenEdited reports false until
                // the user rotates, adds or deletes something.
                this.advert.getImages().get(i).setState(AdvertImage.STATE.UNCHANGED);
                // In SELL mode the stored image value is used directly as a local path. Otherwise
                // each image is downloaded, and its slot fills when the response arrives.
                if (mode == MODE.SELL) {
                    setSinglePhotoToView(i, this.advert.getImages().get(i).getImage());
                } else {
                    loadWebPhoto(images.get(i), i);
                }
            }
        }

        updateItemReadyForSale();
    }

    /**
     * Checks, if advert item was changed.
     *
     * @return true/false
     */
    public boolean itemHasBeenEdited() {
        // A null advert counts as edited. Otherwise the result is true as soon as one image in the
        // list is not UNCHANGED; only images still in the list are checked.
        boolean result = false;

        if (advert == null) {
            result = true;
        } else {
            if (advert.getImages() != null) {
                for (AdvertImage item : advert.getImages()) {
                    if (item.getState() != AdvertImage.STATE.UNCHANGED) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Sets picture format from BYTE / to JPG
     */
    private void setPictureFormat() {
        Camera.Parameters parameters = camera.getParameters();

        // JPEG output makes onPictureTaken deliver encoded bytes that processPicture can write
        // straight to a file. processPicture later re-encodes them at quality 80.
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(100);
        camera.setParameters(parameters);
    }


    /**
     * Sets focus modes
     */
    private void setAutoFocus() {
        // Continuous picture focus and auto flash are set only when the device lists them. The
        // method then installs tap-to-focus and the focus-moving indicator.
        camera.cancelAutoFocus();

        Camera.Parameters params = camera.getParameters();

        if (params.getSupportedFocusModes() != null &&
                params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        camera.setParameters(params);

        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (camera != null) {
                        camera.cancelAutoFocus();

                        // The tap is converted into a focus rectangle in the camera's -1000..1000
                        // coordinate space by calculateTapArea.
                        Rect focusRect = calculateTapArea(motionEvent.getX(), motionEvent.getY(), 1f);
                        Camera.Parameters params = camera.getParameters();

                        // A tap switches the camera to single-shot auto focus, so the autoFocus
                        // call below runs once on the tapped area.
                        if (params.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }

                        // Focus areas are only set when the device supports at least one. The same
                        // rectangle is used for metering when that is supported, with weight 1000,
                        // the top of Camera.Area's 1..1000 range.
                        if (params.getMaxNumFocusAreas() > 0) {
                            List<Camera.Area> focusAreas = new ArrayList<>();
                            focusAreas.add(new Camera.Area(focusRect, 1000));

                            params.setFocusAreas(focusAreas);

                            if (params.getMaxNumMeteringAreas() > 0) {
                                params.setMeteringAreas(focusAreas);
                            }

                            try {
                                camera.setParameters(params);
                                final int feedbackStartSize = getResources().getDimensionPixelSize(R.dimen.focus_feedback_start_size);
                                final int feedbackEndSize = getResources().getDimensionPixelSize(R.dimen.focus_feedback_end_size);
                                // The indicator's corner is offset by half its starting size so it
                                // centres on the finger. y is also shifted by the placeholder's
                                // top, the same offset calculateTapArea removes.
                                final int x = (int) motionEvent.getX() - feedbackStartSize / 2;
                                final int y = (int) motionEvent.getY() - feedbackStartSize / 2 - placeholder.getTop();

                                animateIndicator(true, x, y, feedbackStartSize, feedbackEndSize);

                                camera.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean b, Camera c) {
                                        // When focusing finishes, the focus request is cleared and
                                        // the indicator shrinks and hides.
                                        c.cancelAutoFocus();
                                        animateIndicator(false, x, y, feedbackStartSize, feedbackEndSize);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The listener consumes every event by returning true, so a click is still
                    // reported when the finger lifts.
                    view.performClick();
                }
                return true;
            }
        });

        // During continuous focus the indicator grows at the centre of the placeholder while focus
        // moves and shrinks when it stops.
        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera camera) {
                final int feedbackStartSize = getResources().getDimensionPixelSize(R.dimen.focus_feedback_start_size);
                final int feedbackEndSize = getResources().getDimensionPixelSize(R.dimen.focus_feedback_end_size);

                animateIndicator(start, placeholder.getWidth() / 2 - feedbackStartSize / 2,
                        placeholder.getHeight() / 2 - feedbackStartSize / 2,
                        feedbackStartSize, feedbackEndSize);
            }
        });
    }

    /**
     * Clamps int
     *
     * @param x   int
     * @param min int
     * @param max int
     * @return int
     */
    private int clamp(int x, int min, int max) {
        // Limits x to the range min..max; calculateTapArea uses it to keep each edge within
        // -1000..1000.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Animates focus square
     *
     * @param show        boolean
     * @param x           int
     * @param y           int
     * @param startSize   int
     * @param focusedSize int
     */
    private void animateIndicator(boolean show, final int x, final int y, int startSize, int focusedSize) {
        // Showing places the indicator and grows it from startSize to focusedSize over 200 ms.
        if (show) {
            focusIndicator.setX(x);
            focusIndicator.setY(y);
            focusIndicator.setVisibility(View.VISIBLE);

            animationStart = ValueAnimator.ofInt(startSize, focusedSize);

            animationStart.setDuration(200);
            animationStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();

                    focusIndicator.getLayoutParams().width = value;
                    focusIndicator.getLayoutParams().height = value;
                    focusIndicator.requestLayout();
                }
            });

            animationStart.start();
        } else {
            // Hiding starts from the grow animation's current size, or from 0 if no grow has run,
            // cancels it, shrinks back to startSize over 50 ms, and then removes the view.
            int value = 0;

            if (animationStart != null) {
                value = (Integer) animationStart.getAnimatedValue();
                animationStart.cancel();
            }

            ValueAnimator animationStop = ValueAnimator.ofInt(value, startSize);

            animationStop.setDuration(50);
            animationStop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();

                    focusIndicator.getLayoutParams().width = value;
                    focusIndicator.getLayoutParams().height = value;
                    focusIndicator.requestLayout();
                }
            });

            animationStop.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    focusIndicator.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animationStop.start();
        }
    }

    /**
     * Calculates tap area
     *
     * @param x          float
     * @param y          float
     * @param coefficient float
     * @return Rect
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        // The rectangle is 200 px square around the tap before scaling, and x and y are swapped to
        // follow the rotated preview.
        int areaSize = 100;
        float placeholderTop = placeholder.getTop();
        float placeholderHalfWidth = placeholder.getWidth() / 2;

        // tap coordinates are mapped with x and y swapped
        float areaX = placeholder.getWidth() / 2 - (placeholderHalfWidth - (y - placeholderTop));
        float areaY = -(x - placeholderHalfWidth) + placeholder.getWidth() / 2;

        Rect rect = new Rect((int) (areaX - areaSize), (int) (areaY - areaSize),
                (int) (areaX + areaSize), (int) (areaY + areaSize));

        // Each edge is scaled by the surface width into -1000..1000 and clamped. Example:
        // placeholder and surface 1080 wide, top 200, tap at (540, 740) gives a centre of 540,
        // edges 440 and 640, and a result of (-186, -186, 185, 185).
        int l = clamp(rect.left * 2000 / surfaceView.getWidth() - 1000, -1000, 1000);
        int t = clamp(rect.top * 2000 / surfaceView.getWidth() - 1000, -1000, 1000);
        int r = clamp(rect.right * 2000 / surfaceView.getWidth() - 1000, -1000, 1000);
        int b = clamp(rect.bottom * 2000 / surfaceView.getWidth() - 1000, -1000, 1000);

        return new Rect(l, t, r, b);
    }


    /**
     * Initializes everything
     */
    private void init() {
        // Inflates the layout into this view, then finds the child views, builds the slot lists
        // and wires the listeners. This must happen before any other method touches a view field.
        LayoutInflater.from(getContext()).inflate(R.layout.ui_take_photo_view, this, true);

        // Toolbar code
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.uitpv_tvToolbarTitle);

        toolbar.setTitle("");

        // Camera code
        surfaceView = (AspectRatioView) findViewById(R.id.uitpv_arSellItemSurface);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        placeholder = findViewById(R.id.uitpv_rlSurfacePlaceholder);

        // Photos code
        photos = new ArrayList();
        photoPaths = new ArrayList();

        photosContainer = (LinearLayout) findViewById(R.id.uitpv_llSellItemPhotos);

        m_imageLoader = new GlideImageLoader(context, false);
        m_noImageDrawable = ContextCompat.getDrawable(context, R.drawable.noimage);

        // Every slot starts as an empty path, so both lists hold ten entries. addPhotoToView fills
        // the first null entry it finds.
        for (int i = 0; i < photosIds.length; i++) {
            photos.add(findViewById(photosIds[i]));
            photoPaths.add(null);
        }

        editContainer = (LinearLayout) findViewById(R.id.uitpv_llSellItemEditContainer);
        newContainer = (LinearLayout) findViewById(R.id.uitpv_llSellItemNewContainer);
        photosScrollView = (HorizontalScrollView) findViewById(R.id.uitpv_hsSellItemPhotosScroll);

        oldPhoto = (ImageView) findViewById(R.id.uitpv_ivSellItemOldPhoto);
        galleryButton = findViewById(R.id.uitpv_ivSellItemGallery);
        sellItem = findViewById(R.id.uitpv_ivSellItem);
        cameraButton = findViewById(R.id.uitpv_ivSellItemCamera);
        deleteButton = findViewById(R.id.uitpv_ivSellItemDelete);
        okButton = findViewById(R.id.uitpv_ivSellItemOk);
        rotateButton = findViewById(R.id.uitpv_ivSellItemRotate);
        focusIndicator = findViewById(R.id.uitpv_vFocusIndicator);
        sellButton = (Button) findViewById(R.id.suitpv_btnSellButton);
        processing = (RelativeLayout) findViewById(R.id.uitpv_rlProccessing);

        sellButton.setOnClickListener(sellItemOnClickListener);
        sellItem.setOnClickListener(sellItemOnClickListener);
        galleryButton.setOnClickListener(galleryListener);
        cameraButton.setOnClickListener(cameraListener);
        deleteButton.setOnClickListener(deleteListener);
        okButton.setOnClickListener(okListener);
        rotateButton.setOnClickListener(rotateListener);
        processing.setOnClickListener(processingOnClickListener);

        // The edit panel starts hidden. hideEditMode later moves it below the screen as well.
        editContainer.setVisibility(INVISIBLE);
    }

    /**
     * Takes photo from camera
     *
     * @param data   byte[]
     * @param rotate boolean
     */
    public void processPicture(byte[] data, boolean rotate) {
        // The context must be a TakePhotosScreen for the analytics cast.
        AnalyticsUtils.sendAction(((Application) ((TakePhotosScreen) context).getApplication()), "TakePhotoRelativeLayout", "PostAd.Tap.TakePicture");

        File pictureFileDir = getDir();

        // If the pictures folder cannot be created, the overlay is hidden and nothing is stored.
        if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
            Log.d("TakePhotoRelativeLayout", "Can't create directory to save image.");
            Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
            processing.setVisibility(View.GONE);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = dateFormat.format(new Date());
            String photoFile = "Picture_" + date + ".jpg";
            String filename = pictureFileDir.getPath() + File.separator + photoFile;

            File pictureFile = new File(filename);

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);

                fos.write(data);
                fos.close();

                File currentFile = new File(filename);

                // A bounds-only decode reads the size first, so the real decode is subsampled to
                // about 640 px or more per side.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(currentFile.getAbsolutePath(), bmOptions);
                bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 640, 640);
                bmOptions.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), bmOptions);
                Matrix matrix = new Matrix();
                // Only camera captures are turned by the sensor orientation. loadPhoto passes
                // false for gallery files.
                if (rotate) {
                    matrix.postRotate(rotated);
                }

                // Crops the centre square. Example: a 1632x1224 decode gives square 1224 at x
                // offset 204 and y offset 0. The result overwrites the file just written at
                // quality 80.
                int square = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();

                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - square) / 2, (bitmap.getHeight() - square) / 2, square, square, matrix, false);
                File file = new File(filename);
                FileOutputStream fOut = new FileOutputStream(file);

                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.close();

                // addPhotoToAdvert must run before addPhotoToView, because the view method
                // increments photosTaken and the advert method reads it.
                addPhotoToAdvert(filename);
                addPhotoToView(filename, null);
                scrollToPhoto(photosTaken);

                bitmap.recycle();
                resizedBitmap.recycle();
            } catch (Exception error) {
                // On failure the overlay is hidden here. On success setSinglePhotoToView hides it.
                processing.setVisibility(View.GONE);
                Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }
        }
    }

    /**
     * Sets camera display orientation
     */
    private void setOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Camera id 0's orientation is stored for processPicture and also set as the preview
        // rotation.
        Camera.getCameraInfo(0, info);

        rotated = info.orientation;
        camera.setDisplayOrientation(info.orientation);

        Log.d("camera",  "rot " + info.orientation);
    }

    /**
     * Set Best Picture Size
     */
    private Camera.Size chooseBestPictureSize() {
        // Picks the smallest supported picture size with both sides above 640. A size replaces the
        // current best only when both its width and its height are smaller. Example: 4000x3000,
        // 1920x1080, 1280x720 and 640x480 give 1280x720. If no size qualifies, the first listed
        // size is used.
        List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();
        Camera.Size bestSize = null;
        int i;

        for (i = 0; i < pictureSizes.size(); i++) {
            Log.d("camera",  "picture size " + pictureSizes.get(i).width + "x" + pictureSizes.get(i).height);
            if (pictureSizes.get(i).width > 640 && pictureSizes.get(i).height > 640) {
                if (bestSize == null) {
                    bestSize = pictureSizes.get(i);
                } else if (pictureSizes.get(i).width < bestSize.width && pictureSizes.get(i).height < bestSize.height) {
                    bestSize = pictureSizes.get(i);
                }
            }
        }

        if (bestSize == null) {
            bestSize = pictureSizes.get(0);
        }

        Log.d("camera", "chosen picture size " + bestSize.width + "x" + bestSize.height);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(bestSize.width, bestSize.height);
        camera.setParameters(parameters);

        return bestSize;
    }

    /**
     * Set Best Preview Size
     */
    private Camera.Size chooseBestPreviewSize() {
        // Same selection rule as chooseBestPictureSize, applied to preview sizes. The chosen size
        // also sets the surface view's aspect ratio.
        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size bestSize = null;
        int i;

        for (i = 0; i < previewSizes.size(); i++) {
            Log.d("camera",  "preview size " + previewSizes.get(i).width + "x" + previewSizes.get(i).height);
            if (previewSizes.get(i).width > 640 && previewSizes.get(i).height > 640) {
                if (bestSize == null) {
                    bestSize = previewSizes.get(i);
                } else if (previewSizes.get(i).width < bestSize.width && previewSizes.get(i).height < bestSize.height) {
                    bestSize = previewSizes.get(i);
                }
            }
        }

        if (bestSize == null) {
            bestSize = previewSizes.get(0);
        }

        Log.d("camera", "chosen preview size " + bestSize.width + "x" + bestSize.height);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(bestSize.width, bestSize.height);
        camera.setParameters(parameters);

        surfaceView.setAspectRatio(bestSize.width, bestSize.height);

        return bestSize;
    }

    /**
     * Clears the preview callback before releasing and sets the field to null, so every camera !=
     * null check elsewhere skips.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void removeAllFiles() {
        // Only top-level files in the app data directory are checked.
        final File dir = new File(getContext().getApplicationInfo().dataDir);

        for (final File file : dir.listFiles()) {
            if (file.getName().startsWith("photo")) {
                file.delete();
            }
        }
    }

    /**
     * Removes photo from Advert
     *
     * @param id int
     */
    private void removePhotoFromAdvert(int id) {
        // Only an UNCHANGED image is recorded through addDeletedImage; NEW and EDITED entries are
        // simply removed. The removal shifts later images down one index, matching
        // removePhotoFromView.
        if (advert.getImages() != null) {
            if (advert.getImages().get(id).getState() == AdvertImage.STATE.UNCHANGED) {
                advert.addDeletedImage(advert.getImages().get(id));
            }
            advert.getImages().remove(id);
        }
    }

    /**
     * Shows edit mode
     *
     * @param id int
     */
    private void showEditMode(int id) {
        // Empty slots do nothing. Otherwise the slot's file is decoded for the large preview, the
        // panel slides from its current offset to 0 over 300 ms, and the camera preview stops
        // while editing.
        if (photoPaths.get(id) != null) {
            oldPhoto.setImageBitmap(getBitmapFromFile((String) photoPaths.get(id)));
            editContainer.setVisibility(VISIBLE);

            Log.d("camera",  "start translation " + editContainer.getTranslationY());

            ObjectAnimator animator1 = ObjectAnimator.ofFloat(editContainer, "translationY", editContainer.getTranslationY(), 0);
            animator1.setDuration(300);
            animator1.start();

            if (camera != null) {
                camera.stopPreview();
            }
        }
    }

    /**
     * Hides edit mode
     */
    private void hideEditMode(boolean isAnim) {
        // The animated path slides the panel down by the height of the new-photo container over
        // 300 ms and hides it when the slide ends or is cancelled.
        if (isAnim) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(editContainer, "translationY", 0, newContainer.getHeight());

            animator1.setDuration(300);
            animator1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    editContainer.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    editContainer.setVisibility(INVISIBLE);
                }
            });
            animator1.start();
        } else {
            // Without animation the panel jumps off screen. 1000 is used while the container has
            // not been laid out and reports a height of 0.
            editContainer.setTranslationY(newContainer.getHeight() == 0 ? 1000 : newContainer.getHeight());
            editContainer.setVisibility(INVISIBLE);
        }

        // The preview restarts in both paths, undoing the stop in showEditMode.
        if (null != camera) {
            camera.startPreview();
        }
    }

    /**
     * Loads photo from the given uri
     */
    public void loadPhoto(Uri result) {
        // Reads the content URI fully into memory in 1 KB chunks. The bytes go through
        // processPicture without rotation, because sensor orientation does not apply to picked
        // files. Read errors are only logged.
        try {
            InputStream inputStream = getContext().getContentResolver().openInputStream(result);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;

            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byteBuffer.flush();

            byte[] data = byteBuffer.toByteArray();

            processPicture(data, false);

            byteBuffer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrofit delivers the callback on the main thread, which downloadImage relies on when
     * touching views. The index must still match the advert's image list when the response
     * arrives.
     */
    public void loadWebPhoto(AdvertImage advertImage, final int index) {
        // A failed call only logs, and that slot's path stays null. An unsuccessful response has a
        // null body, so downloadImage throws and the catch in onResponse logs it.
        String imageUrl = advertImage.getUrl();
        IRetrofitImages service = Settings.getImagesRetrofit().create(IRetrofitImages.class);
        Call<ResponseBody> call = service.getImageDetails(imageUrl);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    downloadImage(response.body(), index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("onFailure", t.toString());
            }
        });
    }

    private boolean downloadImage(ResponseBody body, int index) {
        // A body that does not decode returns true and changes nothing.
        Bitmap bm = BitmapFactory.decodeStream(body.byteStream());

        if (null != bm) {
            File pictureFileDir = getDir();

            if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
                Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = dateFormat.format(new Date());
                // The slot index is part of the name, so downloads saved in the same second get
                // different files.
                String photoFile = "Picture_" + index + date + ".jpg";
                String filename = pictureFileDir.getPath() + File.separator + photoFile;
                try {
                    Matrix matrix = new Matrix();

                    matrix.postRotate(0);
                    int square = bm.getWidth() > bm.getHeight() ? bm.getHeight() : bm.getWidth();
                    // Centre-crops to a square without rotation and saves at quality 80. The
                    // advert image then points at the local file instead of the download.
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, (bm.getWidth() - square) / 2, (bm.getHeight() - square) / 2, square, square, matrix, false);
                    File file = new File(filename);
                    FileOutputStream fOut = new FileOutputStream(file);

                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.close();

                    bm.recycle();
                    resizedBitmap.recycle();

                    advert.getImages().get(index).setImage(filename);
                    setSinglePhotoToView(index, filename);
                } catch (Exception error) {
                    Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                    return false;
                }
                return true;
            }
        }

        return true;
    }

    /**
     * Get directory
     */
    private File getDir() {
        // The public pictures folder's subfolder is shared by camera captures, downloads and
        // processWebBitmap.
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return new File(sdDir, "CameraAPIDemo");
    }

    /**
     * get bitmap from filepath
     */
    private Bitmap getBitmapFromFile(String filepath) {
        // Two-pass decode, the same as in processPicture: bounds first, then a subsampled decode
        // that keeps the bitmap small.
        File currentFile = new File(filepath);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentFile.getAbsolutePath(), bmOptions);
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 640, 640);
        bmOptions.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), bmOptions);

        return bitmap;
    }

    /**
     * Sets photo to screen view
     *
     * @param id       int
     * @param filename string
     */
    private void setSinglePhotoToView(int id, String filename) {
        // Loads the thumbnail through the Glide loader, falling back to the no-image drawable, and
        // records the path as this slot's content.
        m_imageLoader.load(((TakePhotoElementRelativeLayout) photos.get(id)).getImageView(), filename, m_noImageDrawable);

        photoPaths.set(id, filename);

        ((TakePhotoElementRelativeLayout) photos.get(id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is looked up at click time, because removePhotoFromView reorders slots
                // and an index stored when the listener was set could go out of date.
                if (activeElement == -1) {
                    view.setActivated(true);
                    showEditMode(photos.indexOf(view));
                    activeElement = photos.indexOf(view);
                }
            }
        });
        // Hides the processing overlay shown by a capture, for every photo source.
        processing.setVisibility(View.GONE);
    }

    /**
     * WebBitmapProcessor
     */
    public String processWebBitmap(Bitmap bm) {
        // Same square crop and save as downloadImage, but it returns the new path. It returns null
        // when the save fails, and also when the folder cannot be created. The input bitmap is
        // recycled on success, so callers must not use it afterwards.
        File pictureFileDir = getDir();
        String filename = null;

        if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
            Log.d("TakePhotoRelativeLayout", "Can't create directory to save image.");
            Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = dateFormat.format(new Date());
            String photoFile = "Picture_" + date + ".jpg";

            filename = pictureFileDir.getPath() + File.separator + photoFile;

            try {
                Matrix matrix = new Matrix();

                matrix.postRotate(0);
                int square = bm.getWidth() > bm.getHeight() ? bm.getHeight() : bm.getWidth();
                Bitmap resizedBitmap = Bitmap.createBitmap(bm, (bm.getWidth() - square) / 2, (bm.getHeight() - square) / 2, square, square, matrix, false);
                File file = new File(filename);
                FileOutputStream fOut = new FileOutputStream(file);

                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.close();

                bm.recycle();
                resizedBitmap.recycle();

                return filename;
            } catch (Exception error) {
                Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
                error.printStackTrace();

                return null;
            }
        }

        return filename;
    }

    /**
     * Adds photo to Advert
     *
     * @param filename String
     */
    private void addPhotoToAdvert(String filename) {
        // Below ten photos a NEW image is appended. At ten it replaces the last image, the same
        // slot addPhotoToView overwrites.
        if (photosTaken < 10) {
            AdvertImage tmp = new AdvertImage();

            tmp.setState(AdvertImage.STATE.NEW);
            tmp.setImage(filename);

            advert.addImage(tmp);
        } else {
            AdvertImage tmp = new AdvertImage();

            tmp.setState(AdvertImage.STATE.NEW);
            tmp.setImage(filename);

            advert.getImages().set(advert.getImages().size() - 1, tmp);
        }

        sellButton.setVisibility(View.VISIBLE);
        sellItem.setVisibility(View.VISIBLE);
    }

    /**
     * Adds photo to View
     *
     * @param filename string
     */
    private void addPhotoToView(String filename, Integer index) {
        // Below ten photos the first empty slot is filled (or the given index) and the count goes
        // up. At ten the last slot is overwritten and the count stays at 10.
        if (photosTaken < 10) {
            if (index == null) {
                for (int i = 0; i < photoPaths.size(); i++) {
                    if (photoPaths.get(i) == null) {
                        setSinglePhotoToView(i, filename);
                        break;
                    }
                }
            } else {
                setSinglePhotoToView(index, filename);
            }

            photosTaken++;
        } else {
            setSinglePhotoToView(photoPaths.size() - 1, filename);
        }

        // The sell buttons are shown only when no index is given, which is the processPicture
        // path.
        if (index == null) {
            sellButton.setVisibility(View.VISIBLE);
            sellItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes photo from View
     *
     * @param id int
     */
    private void removePhotoFromView(int id) {
        // Clears the slot, then moves its path entry, its view entry and its container child to
        // the end. Filled slots stay packed from 0, matching the shift in advert.getImages().
        // Example: with slots 0..3 filled, deleting 1 moves the old slot 1 to the end and slots 2
        // and 3 become 1 and 2. This depends on the container's children being in the same order
        // as the photos list.
        if (photoPaths.get(id) != null) {
            photoPaths.set(id, null);
            ((TakePhotoElementRelativeLayout) photos.get(id)).setPhoto(null);
            ((TakePhotoElementRelativeLayout) photos.get(id)).setOnClickListener(null);

            photoPaths.add(photoPaths.remove(id));
            photos.add(photos.remove(id));

            View v = photosContainer.getChildAt(id);

            photosContainer.removeView(v);
            photosContainer.addView(v);

            photosTaken--;
        }

        sellButton.setVisibility(View.VISIBLE);
        sellItem.setVisibility(View.VISIBLE);
    }

    /**
     * Scrolls the photos strip to the given photo
     *
     * @param id photo index
     */
    private void scrollToPhoto(int id) {
        int width = 0;

        // Indexes above 10 are treated as 10.
        if (id > 10) {
            id = 10;
        }

        if (photos.size() > 0 && photos.get(0) != null) {
            width = ((TakePhotoElementRelativeLayout) photos.get(0)).getWidth();
        }

        // Scrolls so that the end of slot id lines up with the right edge of the strip. Example:
        // slots 200 px wide, id 3 and a 500 px strip give scrollX 100.
        photosScrollView.setScrollX(id * width - photosScrollView.getWidth());
    }

    /**
     * OnClicks
     */
    public void onSellItemClicked() {
        // A base category with no branch below (the general sections) keeps the general form.
        Intent intent = new Intent(getContext(), PostAdvertGeneralScreen.class);

        // A non-null m_from goes to the preview screen. A new advert (no id) goes to section
        // selection. An existing advert with a category is sent to the form for its base category
        // name. The context must be a BaseScreen for that lookup and a TakePhotosScreen below, and
        // the advert is passed serialized under "advert".
        if (m_from != null) {
            intent = new Intent(getContext(), AdvertPreviewScreen.class);
        } else {
            if (advert.getId() == null || advert.getId().isEmpty()) {
                intent = new Intent(getContext(), SelectSectionScreen.class);
            } else if (advert.getCategoryId() != null && !advert.getCategoryId().isEmpty()) {
                String baseCategory = ((BaseScreen) context).getBaseCategoryById(advert.getCategoryId());

                if (baseCategory.equals("Commercial Vehicles and Machinery") || baseCategory.equals("Commercial")) {
                    intent = new Intent(getContext(), PostAdvertCommercialScreen.class);
                } else if (baseCategory.equals("Farming")) {
                    intent = new Intent(getContext(), PostAdvertFarmingScreen.class);
                } else if (baseCategory.equals("Choose for me")) {
                    intent = new Intent(getContext(), PostAdvertGeneralScreen.class);
                } else if (baseCategory.equals("General")) {
                    intent = new Intent(getContext(), PostAdvertGeneralScreen.class);
                } else if (baseCategory.equals("Jobs")) {
                    intent = new Intent(getContext(), PostAdvertJobsScreen.class);
                } else if (baseCategory.equals("Vehicles") || baseCategory.equals("Motoring")) {
                    intent = new Intent(getContext(), PostAdvertMotoringScreen.class);
                } else if (baseCategory.equals("Property")) {
                    intent = new Intent(getContext(), PostAdvertPropertyScreen.class);
                } else if (baseCategory.equals("Spares")) {
                    intent = new Intent(getContext(), PostAdvertSparesScreen.class);
                }
            } else {
                intent = new Intent(getContext(), PostAdvertGeneralScreen.class);
            }
        }

        TakePhotosScreen takePhotosScreen = ((TakePhotosScreen) getContext());
        String broaderCategory = takePhotosScreen.broaderCategory;
        Bundle bundle = new Bundle();

        bundle.putSerializable("advert", advert);
        intent.putExtras(bundle);

        getContext().startActivity(intent);
    }

    /**
     * OverrideMethods
     */
    @Override
    public void setVisibility(int visibility) {
        // Becoming visible reopens the camera, closes the edit panel, and starts over with a fresh
        // Advert and zero photos. initView(null) then clears every slot. Any other visibility
        // releases the camera.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            initCamera();
            hideEditMode(false);

            activeElement = -1;
            sellCategoryStack = new Stack();
            advert = new Advert();
            photosTaken = 0;

            initView(null);
        } else {
            cameraPermissionRequested = false;
            releaseCamera();
        }
    }

    @Override
    public void onShutter() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Shows the sell buttons
     */
    public void updateItemReadyForSale() {
        // Shows both sell controls regardless of how many photos exist.
        sellButton.setVisibility(View.VISIBLE);
        sellItem.setVisibility(View.VISIBLE);
    }

    /**
     * The context must be a TakePhotosScreen, which handles opening the file chooser.
     */
    private void openFileChooserEvent() {
        ((TakePhotosScreen) getContext()).onOpenFileChooserEvent();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("camera",  "surface created");
        // When the camera opened before the surface existed (initCamera skipped attaching), the
        // display is attached and the preview started here.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(this.surfaceHolder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("camera",  "surface changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("camera",  "surface destroyed");
        // Releases the camera just as releaseCamera does. It stays closed until initCamera runs
        // again from onResume or setVisibility.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
