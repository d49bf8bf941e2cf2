package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lordeRio.adapters.MyAdvertsAdapter;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.AdvertImage;
import lordeRio.models.NavMenuItem;
import lordeRio.models.SearchCriteria;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;
import lordeRio.ui.TakePhotoRelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 12: post an advert (photos, section, form, seller details, success) and edit one.
 */
@RunWith(RobolectricTestRunner.class)
public class PostAdvertJobsTest {

    @Rule
    public final TestRule server = ServerStandIn.perTest();

    @Before
    public void setUp() throws Exception {
        // Reference data is loaded before the login so that the screens that fill spinners from it
        // find it ready.
        AppDriver.loadReferenceData();
        AppDriver.logIn("thandi@example.com", "secret123");
        // Granting storage and camera permissions up front keeps the photo screens from stopping
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The camera code needs camera info to find; this registers a single back-facing camera
        // with id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() throws Exception {
        // `ShadowCamera` keeps its camera info in static state, so without clearing it every
        // test's `setUp` would add to what earlier tests left behind.
        ShadowCamera.clearCameraInfo();
    }

    // J27 J28 J29 J30 J32: drawer Post -> two photos -> section -> general form -> seller details -> posted,
    // then found by search and in My adverts with its photos
    @Test
    public void postsANewAdvertWithTwoPhotosFromTheDrawer() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        // Photo sizes differ (64 and 80) so the two picks produce different files, and
        // `addGalleryPhoto` waits for a new second before each one.
        addGalleryPhoto(photos, 64);
        addGalleryPhoto(photos, 80);
        TakePhotoRelativeLayout view = (TakePhotoRelativeLayout) photos.findViewById(R.id.tfs_tprlTakePhotoView);
        assertEquals(2, view.getAdvert().getImages().size());
        // The sell button starts the section screen, which `start` then builds from the recorded
        // intent; every later screen in this flow is reached the same way.
        photos.findViewById(R.id.suitpv_btnSellButton).performClick();
        SelectSectionScreen section = start(SelectSectionScreen.class);
        clickChild(section, "Electronics and Devices", "Mobile Devices");
        PostAdvertGeneralScreen form = start(PostAdvertGeneralScreen.class);
        selectItem(form, R.id.pags_spSubCategory, "Cellphones");
        setText(form, R.id.pags_etSelling, "Phone with two photos");
        setText(form, R.id.pags_etDescription, "A phone in a good state, with charger and box included.");
        setText(form, R.id.pags_etPrice, "1500");
        // Saving a valid form starts the seller details screen, carrying the advert built so far.
        form.findViewById(R.id.pags_tvAdvertSave).performClick();
        PostAdvertSellerDetailsScreen seller = start(PostAdvertSellerDetailsScreen.class);
        fillLocation(seller, "Gauteng", "Johannesburg", "Rosebank");
        setText(seller, R.id.pasd_etEmail, "thandi@example.com");
        seller.findViewById(R.id.pasd_btnPostAd).performClick();

        PostAdvertSuccessScreen done = start(PostAdvertSuccessScreen.class);
        JsonObject posted = advertTitled("Phone with two photos");
        assertEquals("1", posted.get("userId").getAsString());
        assertEquals("2901", posted.get("subCategoryId").getAsString());
        // The price is normalised before comparing, so a stored value like 1500.00 still passes:
        // stripTrailingZeros gives 1.5E+3 and toPlainString turns that back into "1500".
        assertEquals("1500", posted.get("price").getAsBigDecimal().stripTrailingZeros().toPlainString());
        assertEquals("1012", posted.getAsJsonArray("locations").get(0).getAsJsonObject().get("suburbId").getAsString());
        // Each photo entry must be a storage URL, which shows that both local files were uploaded
        // rather than posted as device paths.
        JsonArray photoUrls = posted.getAsJsonArray("photos");
        assertEquals(2, photoUrls.size());
        for (JsonElement url : photoUrls) {
            assertTrue(url.getAsString(), url.getAsString().contains("/api/storage/"));
        }

        // The search goes through the app's own Retrofit client, asking for page 1 by a keyword
        // from the title, to show the new advert is findable.
        SearchCriteria byKeyword = new SearchCriteria();
        byKeyword.setPageNumber(1);
        byKeyword.setKeyword("two photos");
        List<Advert> found = Settings.getRetrofit().create(IRetrofitAdverts.class)
                .searchAdverts(byKeyword.toHashMap()).execute().body().getAds();
        assertTrue(found.stream().anyMatch(ad -> posted.get("id").getAsString().equals(ad.getId())));
        // My adverts loads its lists asynchronously, so the check polls until the row appears.
        MyAdvertsScreen mine = Robolectric.buildActivity(MyAdvertsScreen.class).setup().get();
        AppDriver.waitUntil("the advert in the Active tab", () -> {
            // The tag has the form "android:switcher:<pager id>:0", which FragmentPagerAdapter
            // gives the fragment at position 0 (the Active tab).
            Fragment active = mine.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hs_vpPager + ":0");
            // The fragment, its view and the list's adapter may each still be missing while
            // loading, so each is null-checked and a missing one makes the poll return false.
            RecyclerView list = active == null || active.getView() == null ? null : active.getView().findViewById(R.id.ma_rvSearchResults);
            MyAdvertsAdapter rows = list == null ? null : (MyAdvertsAdapter) list.getAdapter();
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                if (rows.getAdvertItem(i).getTitle().equals("Phone with two photos")) {
                    // Once the row with this title exists, the poll's answer is whether it carries
                    // both photos.
                    return rows.getAdvertItem(i).getPhotos(false).size() == 2;
                }
            }
            return false;
        });

        done.findViewById(R.id.pass_bFeedback).performClick();
        // The feedback dialog is shown by a fragment transaction, which is only committed after
        // the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(done.getSupportFragmentManager().findFragmentByTag("feedback_options_dialog_dialog"));
        done.findViewById(R.id.pass_ibDismiss).performClick();
        // Dismissing the success screen starts HomeScreen, read back here from the activity's
        // recorded starts.
        assertEquals(HomeScreen.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    // J27: the camera button takes a picture into the first slot, a gallery photo fills the second
    @Test
    @Config(shadows = CameraThatTakesPictures.class)
    public void aCameraPictureAndAGalleryPhotoFillTwoSlots() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        final TakePhotoRelativeLayout view = (TakePhotoRelativeLayout) photos.findViewById(R.id.tfs_tprlTakePhotoView);
        // The shadow delivers the picture through the app's callback, which may save it on another
        // thread, so the test waits for the image to appear.
        photos.findViewById(R.id.uitpv_ivSellItemCamera).performClick();
        AppDriver.waitUntil("the camera picture", () -> view.getAdvert().getImages() != null
                && view.getAdvert().getImages().size() == 1);
        addGalleryPhoto(photos, 64);

        assertEquals(2, view.getAdvert().getImages().size());
        File taken = new File(view.getAdvert().getImages().get(0).getImage());
        File picked = new File(view.getAdvert().getImages().get(1).getImage());
        assertTrue("distinct files", !taken.equals(picked));
        // The shadow's picture is 96 x 72; the saved file's width equals the 72 px height, not the
        // 96 px width.
        assertEquals(CameraThatTakesPictures.HEIGHT, android.graphics.BitmapFactory.decodeFile(taken.getPath()).getWidth());
        // The gallery pick was cropped to a 64 px square, so its saved width is 64.
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(picked.getPath()).getWidth());
    }

    /** The device's camera: takePicture hands the JPEG callback a real picture, as a camera would. */
    @Implements(Camera.class)
    public static class CameraThatTakesPictures extends ShadowCamera {
        /**
         * The test's assertion on the saved width uses this height.
         */
        static final int HEIGHT = 72;

        /**
         * The shadowed Camera instance, handed back to the callback as the camera argument, as the
         * real API does.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A non-square bitmap (96 x 72) makes it visible in the assertions how the app shapes
            // the saved picture.
            Bitmap picture = Bitmap.createBitmap(96, HEIGHT, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xffcc6633);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter callback is optional and, as on a device, fires before the picture data
            // arrives; the raw callback is never called.
            if (shutter != null) {
                shutter.onShutter();
            }
            // The JPEG bytes at quality 90 are passed straight to the app's callback.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    // J27: back from the preview with ten photos, nothing is edited yet; a camera picture takes the
    // last slot's place in the advert instead of an eleventh image with no slot
    @Test
    @Config(shadows = CameraThatTakesPictures.class)
    public void aCameraPictureOnTenPhotosFromThePreviewReplacesTheLast() throws Exception {
        // Ten existing images fill every slot; each points at a real 64 x 64 file so the screen
        // can show it.
        Advert advert = new Advert();
        for (int i = 0; i < 10; i++) {
            AdvertImage image = new AdvertImage();
            image.setImage(jpeg("kept" + i + ".jpg", 64, 64).getPath());
            advert.addImage(image);
        }
        // Opening from AdvertPreview with the advert as an extra puts the screen in edit mode with
        // nothing changed yet.
        TakePhotosScreen photos = Robolectric.buildActivity(TakePhotosScreen.class, new Intent()
                .putExtra("advert", advert).putExtra("from", "AdvertPreview")).setup().get();
        final TakePhotoRelativeLayout view = (TakePhotoRelativeLayout) photos.findViewById(R.id.tfs_tprlTakePhotoView);
        assertFalse(view.itemHasBeenEdited());

        photos.findViewById(R.id.uitpv_ivSellItemCamera).performClick();
        // The wait ends either when the count changes, so the next assertion fails instead of
        // timing out, or when the last image becomes a NEW one.
        AppDriver.waitUntil("the camera picture", () -> view.getAdvert().getImages().size() != 10
                || view.getAdvert().getImages().get(9).getState() == AdvertImage.STATE.NEW);
        // Still ten images, with the last one now marked as edited, means the camera picture
        // replaced the last slot's image.
        assertEquals(10, view.getAdvert().getImages().size());
        assertTrue(view.itemHasBeenEdited());
    }

    // J27: a camera whose smallest picture above 640 px is 1400 x 1400: the picture is decoded at half
    // size, as its bounds call for, and saved as a 700 px square
    @Test
    @Config(shadows = CameraThatTakesLargePictures.class)
    public void aLargeCameraPictureIsDecodedAtItsSampleSize() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        final TakePhotoRelativeLayout view = (TakePhotoRelativeLayout) photos.findViewById(R.id.tfs_tprlTakePhotoView);
        photos.findViewById(R.id.uitpv_ivSellItemCamera).performClick();
        AppDriver.waitUntil("the camera picture", () -> view.getAdvert().getImages() != null
                && view.getAdvert().getImages().size() == 1);

        // A sample size of 2 halves each side, so the 1400 px square is decoded and saved at 1400
        // / 2 = 700 px.
        assertEquals(700, android.graphics.BitmapFactory.decodeFile(view.getAdvert().getImages().get(0).getImage()).getWidth());
    }

    /**
     * Camera shadow whose picture is a 1400 x 1400 JPEG; unlike the other shadow, it calls no
     * shutter callback.
     */
    @Implements(Camera.class)
    public static class CameraThatTakesLargePictures extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The bitmap is left blank; only its dimensions matter to the decoding being tested.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    // J27: with no picture to take (the camera released with its surface, or no folder for the
    // picture), the camera button leaves the screen usable
    @Test
    public void theCameraButtonWithTheCameraReleasedLeavesTheScreenUsable() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        // The surface view's fake holder keeps the callbacks that the camera code registered.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) photos.findViewById(R.id.uitpv_arSellItemSurface)).getFakeSurfaceHolder();
        // The callbacks are copied before the loop because a callback may unregister itself on
        // surfaceDestroyed, which would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceDestroyed(surface);
        }

        photos.findViewById(R.id.uitpv_ivSellItemCamera).performClick();
        // The processing overlay stays hidden and the button keeps its listener, so the user can
        // still tap again.
        assertEquals(View.GONE, photos.findViewById(R.id.uitpv_rlProccessing).getVisibility());
        assertTrue(photos.findViewById(R.id.uitpv_ivSellItemCamera).hasOnClickListeners());
    }

    @Test
    @Config(shadows = CameraThatTakesPictures.class)
    public void aPictureWithNoFolderToSaveItInLeavesTheScreenUsable() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        // Storage that cannot make the pictures' folder: its name leads under a plain file
        File blocker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-a-folder");
        assertTrue(blocker.createNewFile());
        // The pictures' folder path is a symbolic link to a path under that plain file, so any
        // attempt to create the folder fails.
        java.nio.file.Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraAPIDemo").toPath(), new File(blocker, "CameraAPIDemo").toPath());

        photos.findViewById(R.id.uitpv_ivSellItemCamera).performClick();
        // The refusal is shown as a toast, and the test waits because the save happens after the
        // picture callback.
        AppDriver.waitUntil("the refusal", () -> "Can't create directory to save image.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, photos.findViewById(R.id.uitpv_rlProccessing).getVisibility());
    }

    // J27: a slot rotates in place and deletes, the next photo moving up; two sells keep one advert
    @Test
    public void aPhotoSlotRotatesAndDeletes() throws Exception {
        TakePhotosScreen photos = openTakePhotosFromDrawer();
        addGalleryPhoto(photos, 64);
        addGalleryPhoto(photos, 80);
        TakePhotoRelativeLayout view = (TakePhotoRelativeLayout) photos.findViewById(R.id.tfs_tprlTakePhotoView);
        // The second photo's path is kept so the test can check it is the one that remains after
        // the first is deleted.
        String second = view.getAdvert().getImages().get(1).getImage();
        assertTrue("distinct files", !second.equals(view.getAdvert().getImages().get(0).getImage()));

        // Tapping a slot selects it; rotate and OK apply the rotation, and a second tap selects
        // the slot again for deletion.
        photos.findViewById(R.id.uitpv_tperlSellPhoto0).performClick();
        photos.findViewById(R.id.uitpv_ivSellItemRotate).performClick();
        photos.findViewById(R.id.uitpv_ivSellItemOk).performClick();
        photos.findViewById(R.id.uitpv_tperlSellPhoto0).performClick();
        photos.findViewById(R.id.uitpv_ivSellItemDelete).performClick();

        assertEquals(1, view.getAdvert().getImages().size());
        // After deletion the remaining image is the former second one, now at index 0.
        assertEquals(second, view.getAdvert().getImages().get(0).getImage());
    }

    // J27: the photo dialog shows a rotated photo and stays open; the photo shown before is not recycled while shown
    @Test
    public void thePhotoDialogShowsTheRotatedPhoto() throws Exception {
        // A 64 x 48 photo is used so that a rotation shows up as swapped width and height.
        lordeRio.models.AdvertImage image = new lordeRio.models.AdvertImage();
        image.setImage(jpeg("dialog.jpg", 64, 48).getAbsolutePath());
        android.os.Bundle args = new android.os.Bundle();
        args.putSerializable("m_advertImage", image);
        lordeRio.fragments.AdvertImageDialogFragment dialog = new lordeRio.fragments.AdvertImageDialogFragment();
        dialog.setArguments(args);
        // RefineSearchScreen serves only as a host activity with a support fragment manager for
        // the dialog.
        RefineSearchScreen host = Robolectric.buildActivity(RefineSearchScreen.class).setup().get();
        dialog.show(host.getSupportFragmentManager(), "image");
        // show commits a fragment transaction, so the main looper must run before the dialog's
        // view exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ImageView shown = dialog.getView().findViewById(R.id.aidf_ivImageView);
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        dialog.getView().findViewById(R.id.aidf_btnRotate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("still open", dialog.isAdded());
        Bitmap rotated = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        // After rotating, the shown bitmap is 48 wide and 64 high, the original's sides swapped.
        assertEquals(48, rotated.getWidth());
        assertEquals(64, rotated.getHeight());
        // The drawable now on screen must not be recycled even though the earlier bitmap was
        // replaced.
        assertTrue("shown photo not recycled", !rotated.isRecycled());
    }

    // J27: deleting a photo by a slot index that no image carries removes nothing
    @Test
    public void deletingAnIndexNoPhotoCarriesRemovesNothing() throws Exception {
        Advert advert = new Advert();
        advert.setCategory("Mobile Devices");
        advert.setCategoryId("29");
        // The single image is a bare AdvertImage, so index 1 matches no image in the list.
        advert.setImages(new ArrayList<>(Arrays.asList(new AdvertImage())));
        PostAdvertGeneralScreen form = Robolectric.buildActivity(PostAdvertGeneralScreen.class,
                new Intent().putExtra("advert", advert)).setup().get();

        form.removePhotoFromAdvert(1);

        // `m_advert` is read directly, which the same package allows, to check the list was left
        // as it was.
        assertEquals(1, form.m_advert.getImages().size());
    }

    // J28: every section reaches its own form
    @Test
    public void eachSectionOpensItsForm() throws Exception {
        // Each row is a group, a child, and the simple name of the form screen that child should
        // start.
        String[][] rows = {
                {"Electronics and Devices", "Mobile Devices", "PostAdvertGeneralScreen"},
                {"Pets and Pet Accessories", "Dogs and Puppies", "PostAdvertGeneralScreen"},
                {"Vehicles", "Cars", "PostAdvertMotoringScreen"},
                {"Property", "Residential Properties", "PostAdvertPropertyScreen"},
                {"Jobs", "Part Time and Temporary", "PostAdvertJobsScreen"},
                {"Commercial Vehicles and Machinery", "Trucks", "PostAdvertCommercialScreen"},
                {"Farming", "Farming", "PostAdvertFarmingScreen"},
                {"Spares", "Car Spares and Parts", "PostAdvertSparesScreen"}};
        for (String[] row : rows) {
            SelectSectionScreen section = Robolectric.buildActivity(SelectSectionScreen.class,
                    new Intent().putExtra("advert", new Advert())).setup().get();
            clickChild(section, row[0], row[1]);
            Intent form = shadowOf(section).getNextStartedActivity();
            // The child name is the failure message, so a failing row is named in the report.
            assertEquals(row[1], "lordeRio.screens." + row[2], form.getComponent().getClassName());
            // Building the started form from its own intent checks that it also gets through
            // setup.
            Robolectric.buildActivity(Class.forName(form.getComponent().getClassName()).asSubclass(Activity.class), form).setup();
        }
    }

    // J28: an advert that has a category, in another section or in Pets, is handed on with the pet just picked
    @Test
    public void anAdvertWithACategoryIsHandedOnWithThePetPicked() throws Exception {
        // Each row holds an existing category, category id, subcategory and subcategory id; one is
        // outside Pets and one is inside it.
        String[][] rows = {{"Household", "20", "Furniture", "2001"}, {"Pets", "36", "Cats and Kittens", "3603"}};
        for (String[] row : rows) {
            Advert advert = new Advert();
            advert.setCategory(row[0]);
            advert.setCategoryId(row[1]);
            advert.setSubCategory(row[2]);
            advert.setSubCategoryId(row[3]);
            SelectSectionScreen section = Robolectric.buildActivity(SelectSectionScreen.class,
                    new Intent().putExtra("advert", advert)).setup().get();
            clickChild(section, "Pets and Pet Accessories", "Dogs and Puppies");

            Advert handed = (Advert) shadowOf(section).getNextStartedActivity().getSerializableExtra("advert");
            // Whatever subcategory the advert had before, the handed-on advert carries the one
            // just picked (expected id 3604).
            assertEquals(row[0], "3604", handed.getSubCategoryId());
            assertEquals(row[0], "Dogs and Puppies", handed.getSubCategory());
        }
    }

    // J29: the form refuses a short title, a short description and no price; back keeps typed text
    @Test
    public void formRefusesBadFieldsAndBackKeepsTypedText() throws Exception {
        Advert advert = new Advert();
        advert.setCategory("Mobile Devices");
        advert.setCategoryId("29");
        PostAdvertGeneralScreen form = Robolectric.buildActivity(PostAdvertGeneralScreen.class,
                new Intent().putExtra("advert", advert)).setup().get();
        selectItem(form, R.id.pags_spSubCategory, "Tablets");
        // "abc" is too short for a title and "ten chars!" is exactly ten characters, too short for
        // a description; the price is left empty.
        setText(form, R.id.pags_etSelling, "abc");
        setText(form, R.id.pags_etDescription, "ten chars!");
        form.findViewById(R.id.pags_tvAdvertSave).performClick();

        assertNotNull(((TextView) form.findViewById(R.id.pags_etSelling)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.pags_etDescription)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.pags_etPrice)).getError());
        // Every activity start recorded since the save is drained, and none may be the seller
        // details screen.
        for (Intent next; (next = shadowOf(form).getNextStartedActivity()) != null; ) {
            assertTrue(!next.getComponent().getClassName().equals(PostAdvertSellerDetailsScreen.class.getName()));
        }

        setText(form, R.id.pags_etSelling, "Tablet for sale");
        setText(form, R.id.pags_etPrice, "900");
        // Back returns the advert as the activity result, so the text typed after the refusal has
        // to be carried in it.
        form.onBackPressed();
        Advert back = (Advert) shadowOf(form).getResultIntent().getSerializableExtra("advert");
        assertEquals("Tablet for sale", back.getTitle());
        // A tolerance is given because the price is a float.
        assertEquals(900f, back.getPrice(), 0.001);
    }

    // J30: a locked contact email is refused a wrong password and posts after that account's own
    @Test
    public void lockedContactEmailPostsAfterItsPassword() throws Exception {
        // The helper fills in a phone advert and a location; only the contact email differs from
        // the logged-in account.
        final PostAdvertSellerDetailsScreen seller = sellerDetails("Locked contact phone", null);
        setText(seller, R.id.pasd_etEmail, "sales@vanwykmotors.example");
        postAfterAWrongPassword(seller);

        nextStartedIgnoringOthers(PostAdvertSuccessScreen.class);
        // The stored advert's owner is id 2, the locked account, not the logged-in one.
        assertEquals("2", advertTitled("Locked contact phone").get("userId").getAsString());
    }

    // J30: details locked by two accounts: after a wrong password, the first account's own still posts
    @Test
    public void detailsOfTwoLockedAccountsPostAfterAWrongPasswordAndTheFirstOnesOwn() throws Exception {
        final PostAdvertSellerDetailsScreen seller = sellerDetails("Phone of two locked accounts", null);
        setText(seller, R.id.pasd_etEmail, "sales@vanwykmotors.example");
        // With both an email and a telephone set, the details match two locked accounts.
        setText(seller, R.id.pasd_etTelephone, "0761234567");
        postAfterAWrongPassword(seller);

        nextStartedIgnoringOthers(PostAdvertSuccessScreen.class);
        assertEquals("2", advertTitled("Phone of two locked accounts").get("userId").getAsString());
    }

    // J30: a photo upload that cannot reach the server says so
    @Test
    public void aPhotoUploadWithoutTheServerShowsTheConnectionError() throws Exception {
        final PostAdvertSellerDetailsScreen seller = sellerDetails("Phone posted offline", jpeg("offline.jpg", 64, 48));
        setText(seller, R.id.pasd_etEmail, "thandi@example.com");
        ServerStandIn.stop();
        seller.findViewById(R.id.pasd_btnPostAd).performClick();

        AppDriver.waitUntil("the connection error", () -> AppDriver.visibleTexts(seller.getWindow().getDecorView())
                .contains(seller.getString(R.string.network_not_available)));
    }

    // J30: a post that failed once and is sent again carries its photo once
    @Test
    public void aPostSentAgainAfterAFailureHasItsPhotoOnce() throws Exception {
        final PostAdvertSellerDetailsScreen seller = sellerDetails("Phone posted twice", jpeg("twice.jpg", 64, 48));
        setText(seller, R.id.pasd_etEmail, "thandi@example.com");
        // The count of stored images before posting, so the loop below can tell when the upload
        // has landed.
        int images = ServerStandIn.state().getAsJsonObject("images").size();
        seller.findViewById(R.id.pasd_btnPostAd).performClick();
        // the photo is up and its answer waits on the main thread; the server goes before the advert is sent
        long deadline = System.currentTimeMillis() + 20000;
        // The loop continues while the upload is not stored yet or no answer is queued on the main
        // looper; it ends once the image is stored and its answer is waiting, failing after 20
        // seconds.
        while (ServerStandIn.state().getAsJsonObject("images").size() == images
                || shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            assertTrue("the upload's answer", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Stopping the server now makes the advert request after the upload fail.
        ServerStandIn.stop();
        AppDriver.waitUntil("the connection error", () -> AppDriver.visibleTexts(seller.getWindow().getDecorView())
                .contains(seller.getString(R.string.network_not_available)));
        ServerStandIn.start();
        AppDriver.logIn("thandi@example.com", "secret123");
        seller.findViewById(R.id.pasd_btnPostAd).performClick();

        nextStartedIgnoringOthers(PostAdvertSuccessScreen.class);
        // One photo in the stored advert means the retry did not attach the photo a second time.
        assertEquals(1, advertTitled("Phone posted twice").getAsJsonArray("photos").size());
    }

    // J35: edit details and seller details from My adverts: the PUT keeps the photos and the change shows
    @Test
    public void editingAnAdvertKeepsItsPhotos() throws Exception {
        final AdvertEditScreen edit = Robolectric.buildActivity(AdvertEditScreen.class,
                new Intent().putExtra("advert_id", "108")).setup().get();
        // The edit screen loads advert 108 asynchronously; the title appears once it has loaded.
        AppDriver.waitUntil("the advert", () -> "Three-seater couch, grey fabric".equals(
                ((TextView) edit.findViewById(R.id.ads_tvAdvertTitle)).getText().toString()));
        edit.findViewById(R.id.ads_tvEditAdDetails).performClick();
        PostAdvertGeneralScreen form = start(PostAdvertGeneralScreen.class);
        setText(form, R.id.pags_etSelling, "Three-seater couch, now reduced");
        form.findViewById(R.id.pags_tvAdvertSave).performClick();
        PostAdvertSellerDetailsScreen seller = start(PostAdvertSellerDetailsScreen.class);
        setText(seller, R.id.pasd_etEmail, "thandi@example.com");
        selectItem(seller, R.id.pasd_spSuburb, "Sandton");
        seller.findViewById(R.id.pasd_btnPostAd).performClick();

        nextStartedIgnoringOthers(PostAdvertSuccessScreen.class);
        JsonObject saved = advertTitled("Three-seater couch, now reduced");
        // Id 108 on the stored advert means the existing advert was updated rather than a new one
        // created.
        assertEquals("108", saved.get("id").getAsString());
        // The edit changed only text and location, yet both existing photos remain on the saved
        // advert.
        assertEquals(2, saved.getAsJsonArray("photos").size());
        final AdvertDetailsScreen details = Robolectric.buildActivity(AdvertDetailsScreen.class,
                new Intent().putExtra("advert_id", "108")).setup().get();
        AppDriver.waitUntil("the edited advert", () -> "Three-seater couch, now reduced".equals(
                ((TextView) details.findViewById(R.id.ads_tvAdvertTitle)).getText().toString()));
        // The details screen's address starts with the suburb chosen in the edit.
        assertTrue(((TextView) details.findViewById(R.id.ads_tvAddress)).getText().toString().startsWith("Sandton"));
    }

    // J35: while no advert has loaded (here a refused id), the edit links do nothing
    @Test
    public void editLinksDoNothingWithoutALoadedAdvert() throws Exception {
        final AdvertEditScreen edit = Robolectric.buildActivity(AdvertEditScreen.class,
                new Intent().putExtra("advert_id", "99999")).setup().get();
        AppDriver.waitUntil("the error", () -> AppDriver.visibleTexts(edit.getWindow().getDecorView())
                .contains(edit.getString(R.string.an_error_has_occurred)));

        edit.findViewById(R.id.ads_tvEditImages).performClick();
        edit.findViewById(R.id.ads_tvEditSellerDetails).performClick();
        edit.findViewById(R.id.ads_tvEditAdDetails).performClick();

        // None of the three links started a screen, and the edit screen did not close itself.
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertTrue(!edit.isFinishing());
    }

    // ---- helpers (drive the screens the way a person would) ----

    static TakePhotosScreen openTakePhotosFromDrawer() throws Exception {
        // The drawer's menu comes from the base layout, so any screen with it works as a starting
        // point.
        RefineSearchScreen home = Robolectric.buildActivity(RefineSearchScreen.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.base_lvNavMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            NavMenuItem item = (NavMenuItem) menu.getAdapter().getItem(i);
            // A menu item is chosen by the screen class name in its action's first argument; items
            // without an action or arguments are skipped.
            if (item.getAction() != null && item.getAction().getArgs() != null
                    && TakePhotosScreen.class.getName().equals(item.getAction().getArgs()[0])) {
                // The click passes a null view; the loop goes on over the remaining items after a
                // match.
                menu.performItemClick(null, i, i);
            }
        }
        // Other activities may have started while the home screen was set up, so they are skipped
        // until the photos screen's intent.
        Intent intent = nextStartedIgnoringOthers(TakePhotosScreen.class);
        return Robolectric.buildActivity(TakePhotosScreen.class, intent).setup().get();
    }

    /** Gallery button -> picker -> crop, the pick and crop results delivered as Android would. */
    static void addGalleryPhoto(TakePhotosScreen photos, int size) throws Exception {
        // Called before each pick, since two saves in the same second would otherwise share a file
        // name.
        aMomentLater();
        photos.findViewById(R.id.uitpv_ivSellItemGallery).performClick();
        // The gallery button starts a picker for a result; no picker runs, so the test answers it.
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The picked file is wider than high, e.g. size 64 gives 64 x 48, like a typical gallery
        // photo.
        Uri picked = Uri.fromFile(jpeg("picked" + size + ".jpg", size, size * 3 / 4));
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The crop request names its output file; the test writes a size x size square there
        // itself, as a crop would.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpegAt(new File(output.getPath()), size, size);
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // Running the main looper lets the screen finish handling the crop result before the
        // caller checks the advert.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Photo files are named by the second they are saved in; a person takes the next one a moment later. */
    static void aMomentLater() throws Exception {
        // A busy wait with 20 ms sleeps until the wall-clock second changes, which takes at most
        // about one second.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
    }

    static File jpeg(String name, int w, int h) throws Exception {
        // Files are written to the application's cache directory under the given name, replacing
        // any earlier file of that name.
        return jpegAt(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h);
    }

    static File jpegAt(File file, int w, int h) throws Exception {
        // A solid-colour ARGB bitmap is compressed as JPEG at quality 90; try-with-resources
        // closes the stream even if compression fails.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The next started activity of this class, as it was started (extras and all). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Class<T> screen) throws Exception {
        // setup takes the activity through create, start and resume, with the intent it was
        // started with, extras included.
        return Robolectric.buildActivity(screen, nextStartedIgnoringOthers(screen)).setup().get();
    }

    /**
     * Loops over activity starts from AppDriver.nextStartedActivity, dropping intents with no
     * component or for another screen, until one for the wanted screen comes up.
     */
    static Intent nextStartedIgnoringOthers(Class<?> screen) throws Exception {
        while (true) {
            Intent next = AppDriver.nextStartedActivity();
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
    }

    static void clickChild(Activity screen, String group, String child) {
        // Group and child items are compared with equals against the given strings, so the
        // adapter's items must equal those names.
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.sss_lvSections);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (group.equals(list.getExpandableListAdapter().getGroup(g))) {
                // The group is expanded first, because a child has a flat list position only while
                // its group is open.
                list.expandGroup(g);
                for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                    if (child.equals(list.getExpandableListAdapter().getChild(g, c))) {
                        // The child's packed position is turned into its flat row and clicked,
                        // with the child index passed as the id.
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        list.performItemClick(null, flat, c);
                        return;
                    }
                }
            }
        }
        // Reached only when no group and child pair matched.
        throw new AssertionError("no row " + group + " / " + child);
    }

    static void selectItem(Activity screen, int spinnerId, String name) throws Exception {
        final Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Spinner lists can load asynchronously, so the test waits until the wanted item is
        // present.
        AppDriver.waitUntil(name + " in the spinner", () -> indexOf(spinner.getAdapter(), name) >= 0);
        // As on a device, the choice is reported once, when the spinner lays out again (Robolectric's
        // own setSelection would report it at once as well, and a form would load its next list twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(indexOf(spinner.getAdapter(), name));
            // Running the looper for 100 ms lets the spinner lay out and report the selection, so
            // any list that depends on it starts loading.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        } finally {
            // The property is cleared in finally so it never carries over to later spinners or
            // tests, even after a failure.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private static int indexOf(Adapter adapter, String name) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items are matched by String.valueOf, i.e. their toString; a null adapter or no match
            // gives -1.
            if (name.equals(String.valueOf(adapter.getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    static void fillLocation(Activity seller, String province, String city, String suburb) throws Exception {
        // The order matters: each choice loads the next spinner's list, and selectItem waits for
        // that list to contain the wanted name.
        selectItem(seller, R.id.pasd_spProvince, province);
        selectItem(seller, R.id.pasd_spCity, city);
        selectItem(seller, R.id.pasd_spSuburb, suburb);
    }

    /** Seller details for a phone advert (with a new photo when one is given), its place filled in. */
    static PostAdvertSellerDetailsScreen sellerDetails(String title, File photo) throws Exception {
        Advert advert = new Advert();
        advert.setCategory("Mobile Devices");
        advert.setCategoryId("29");
        advert.setTitle(title);
        advert.setDescription("A phone in a good state, with charger and box included.");
        advert.setIntention("For Sale");
        advert.setPrice(800f);
        // A photo is added as a single NEW image, so posting uploads it; without one the advert
        // has no images set.
        if (photo != null) {
            AdvertImage image = new AdvertImage();
            image.setImage(photo.getPath());
            image.setState(AdvertImage.STATE.NEW);
            advert.setImages(new ArrayList<>(Arrays.asList(image)));
        }
        PostAdvertSellerDetailsScreen seller = Robolectric.buildActivity(PostAdvertSellerDetailsScreen.class,
                new Intent().putExtra("advert", advert)).setup().get();
        // The location is filled in, so each caller only adds contact fields before posting.
        fillLocation(seller, "Gauteng", "Johannesburg", "Sandton");
        return seller;
    }

    /**
     * Posts details locked by the seed's motors account: its password is asked for, a wrong one is
     * refused with nothing posted, then its own is given.
     */
    private static void postAfterAWrongPassword(final PostAdvertSellerDetailsScreen seller) throws Exception {
        // The advert count before posting, used to prove the wrong password stored nothing.
        int adverts = ServerStandIn.state().getAsJsonArray("adverts").size();
        // The first post reveals the password field instead of posting, because the details are
        // locked.
        seller.findViewById(R.id.pasd_btnPostAd).performClick();
        AppDriver.waitUntil("the password field", () ->
                seller.findViewById(R.id.pasd_tilPassword).getVisibility() == View.VISIBLE);
        setText(seller, R.id.pasd_etPassword, "motors124");
        seller.findViewById(R.id.pasd_btnPostAd).performClick();
        AppDriver.waitUntil("the refusal", () -> "Wrong password".equals(
                ((TextView) seller.findViewById(R.id.pasd_tvPassword)).getText().toString()));
        // After the refusal the number of stored adverts is unchanged.
        assertEquals(adverts, ServerStandIn.state().getAsJsonArray("adverts").size());
        setText(seller, R.id.pasd_etPassword, "motors123");
        // The right password is submitted; callers then wait for the success screen and check the
        // stored owner.
        seller.findViewById(R.id.pasd_btnPostAd).performClick();
    }

    /**
     * Text is set directly on the field, with no key events.
     */
    static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static JsonObject advertTitled(String title) throws Exception {
        // The first stored advert whose title matches is returned, adverts without a title are
        // skipped, and no match fails the test.
        for (JsonElement ad : ServerStandIn.state().getAsJsonArray("adverts")) {
            if (ad.getAsJsonObject().has("title") && title.equals(ad.getAsJsonObject().get("title").getAsString())) {
                return ad.getAsJsonObject();
            }
        }
        throw new AssertionError("no advert titled " + title);
    }
}
