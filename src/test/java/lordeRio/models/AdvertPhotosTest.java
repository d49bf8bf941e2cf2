/*
 * Checks how Advert turns stored photo paths into image URLs, and how uploaded image ids are
 * expanded under an advert's guid. Both tests build Advert objects directly, with no server. The
 * second test calls Settings.setLive first, so the image host used to build the URLs is the one
 * the expected values name.
 */
package lordeRio.models;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import lordeRio.application.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The photo URL rules that every advert card, details pager and edit screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdvertPhotosTest {

    @Test
    public void storedPhotoPathsBecomeImageHostUrls() {
        Advert advert = new Advert();
        advert.setPhotos(new ArrayList<>(Arrays.asList(
                "/api/storage/g1/images/a.jpg",
                "https://images2.classifieds.example/api/storage/g2/images/b.jpg",
                "/var/www/venus/images/original/7/c.jpg",
                "/var/www/images/original/8/d.jpg",
                "https://elsewhere.example/e.jpg")));

        // Relative /api/storage paths get the image host prefix, full URLs pass through unchanged,
        // and both /var/www forms keep only the folder number and file name, placed under
        // large_web; for example, /var/www/venus/images/original/7/c.jpg becomes
        // .../images/large_web/7/c.jpg.
        assertEquals(Arrays.asList(
                "https://images2.classifieds.example/api/storage/g1/images/a.jpg",
                "https://images2.classifieds.example/api/storage/g2/images/b.jpg",
                "http://images.classifieds.example/images/large_web/7/c.jpg",
                "http://images.classifieds.example/images/large_web/8/d.jpg",
                "https://elsewhere.example/e.jpg"), advert.getPhotos(false));
        // Passing true picks the preview folder instead of large_web, and an advert with no photos
        // yields an empty list rather than null.
        assertEquals("http://images.classifieds.example/images/preview/7/c.jpg", advert.getPhotos(true).get(2));
        assertEquals(0, new Advert().getPhotos(true).size());
    }

    @Test
    public void uploadedImageIdsExpandUnderTheAdvertGuid() {
        // The live settings are chosen before any URL is built, because the expansion takes its
        // host from Settings.
        Settings.setLive();
        Advert advert = new Advert();
        advert.setGuid("owner-guid");

        // A bare id becomes .../api/storage/<advert guid>/images/<id>.jpg, while a value that is
        // already a full URL is kept as it is, even when it names another guid.
        assertEquals(Arrays.asList(
                "https://images2.classifieds.example/api/storage/owner-guid/images/img1.jpg",
                "https://images2.classifieds.example/api/storage/other/images/img2.jpg"),
                advert.getPhotosFromImageIds(new ArrayList<>(Arrays.asList(
                        "img1", "https://images2.classifieds.example/api/storage/other/images/img2.jpg"))));
    }
}
