/*
 * Stateless static helpers used by the screens. Each method reads only its arguments and, where it
 * takes a Context or Activity, that object's resources or display metrics, so there is no shared
 * state and no required call order. Conversions and widths follow the current display density and
 * screen size, so their results differ between devices.
 */
package lordeRio.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import com.soundcloud.android.crop.Crop;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import lordeRio.application.R;
import lordeRio.screens.TakePhotosScreen;
import lordeRio.ui.TakePhotoRelativeLayout;

/**
 * Static helpers shared by the screens: sizes and density conversions, number and date
 * formatting, input validation and the Basic authorization header.
 */
public class Utils {

    /**
     * Sixty-two letters and digits; getRandomString picks each character uniformly from this set.
     */
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A phone number is ten digits starting with 0, e.g. 0821234567. Spaces are ignored.
     */
    private static final String PHONE_NUMBER_PATTERN = "0\\d{9}";

    /**
     * Converts density independent pixels to pixels, rounded to the nearest pixel. Negative values
     * stay negative.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The result is rounded rather than truncated: at density 2.0, 24 dp gives 48, and at
        // density 1.5, 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Same as dpToPx, with the arguments the other way round.
     */
    public static int convertDpToPixels(int dp, Context context) {
        return dpToPx(context, dp);
    }

    /**
     * Converts pixels to density independent pixels.
     */
    public static float px2dp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // No rounding is done. At density 1.5, 45 px gives 30.0.
        return px / displayMetrics.density;
    }

    /**
     * Height of the system status bar in pixels, or 0 when the system does not define one.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // getIdentifier returns 0 when no such resource exists, which keeps result at 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getDeviceWidthPx(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Width of one column of the advert grid: the screen width divided by the span count of the
     * grid (R.integer.advert_list_span_count).
     */
    public static int getViewWidthForAdapter(Context context) {
        int spanCount = context.getResources().getInteger(R.integer.advert_list_span_count);
        // Integer division drops any remainder: 1080 px over 2 spans gives 540, and so does 1081
        // px.
        return getDeviceWidthPx(context) / spanCount;
    }

    /**
     * Makes a phone number dialable for a tel: or sms: uri by keeping only its digits and a
     * leading plus, e.g. "082 123-4567" becomes "0821234567". Null gives "".
     */
    public static String formatNumber(String number) {
        if (number == null) {
            return "";
        }

        String trimmed = number.trim();
        // All non-digits are dropped, including any plus sign, so the plus is re-added below only
        // when it came first. For example, "+27 82 123" gives "+2782123".
        String digits = trimmed.replaceAll("[^0-9]", "");

        if (trimmed.startsWith("+")) {
            return "+" + digits;
        }

        return digits;
    }

    /**
     * Groups the thousands of a whole number with spaces, e.g. "1234567" becomes "1 234 567". Text
     * that is not a whole number is returned unchanged.
     */
    public static String formatNumberSpace(String number) {
        try {
            // Trimming applies only to the parse. Null input throws inside the try and comes back
            // as null. "12.5", or a number too large for a long, also returns unchanged. A
            // negative number keeps its sign: "-1234" gives "-1 234".
            long value = Long.parseLong(number.trim());

            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            // With "#,###" the grouping size is three and the separator set above is a space, so
            // the separator no longer depends on the locale.
            DecimalFormat format = new DecimalFormat("#,###", symbols);

            return format.format(value);
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * Formats a time in milliseconds as a short date, e.g. "05 Mar 19".
     */
    public static String getFormattedDate(Long milliseconds) {
        // Uses the device's default locale and time zone, so month names and day boundaries follow
        // the device. A new formatter is built on every call because SimpleDateFormat is not
        // thread safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
        return dateFormat.format(new Date(milliseconds));
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String getRandomString(int length) {
        // A length of 0 returns "". A negative length throws in the StringBuilder constructor
        // before any character is drawn.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }

        return builder.toString();
    }

    /**
     * The value of a Basic Authorization header: "Basic " followed by base64 of "user:password".
     */
    public static String getAuthorizationHeader(String user, String password) {
        String credentials = user + ":" + password;
        // NO_WRAP keeps the base64 on one line without a trailing newline, which a header value
        // cannot contain.
        return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * True when the text is an email address. Null or empty text is not.
     */
    public static boolean validateEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }

        // The trimmed text is matched, so an address with surrounding spaces still counts as
        // valid.
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * True when the text is a phone number: ten digits starting with 0, spaces ignored. Null or
     * empty text is not.
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }

        // \s removes tabs and line breaks as well as spaces, so "082 123 4567" passes. A leading
        // plus, dashes or brackets make the number fail.
        return phoneNumber.replaceAll("\\s", "").matches(PHONE_NUMBER_PATTERN);
    }

    /**
     * Shows or hides the status bar of the window.
     */
    public static void changeStatusBarVisibility(boolean visible, Window window) {
        if (visible) {
            // FLAG_FULLSCREEN hides the status bar, so clearing it shows the bar again.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Hands the image that the crop screen wrote (Crop.getOutput of its result) to the photo
     * layout, which adds it to the advert's photos like a camera picture. A result without an
     * output uri adds nothing.
     */
    public static void handleImagesFromCrop(Intent result, ContentResolver contentResolver,
                                            TakePhotoRelativeLayout takePhotoRelativeLayout,
                                            TakePhotosScreen takePhotosScreen) {
        if (result == null) {
            return;
        }

        // Only the uri that Crop stored in the result is used. When it is null, nothing is loaded.
        Uri output = Crop.getOutput(result);
        if (output != null) {
            takePhotoRelativeLayout.loadPhoto(output);
        }
    }
}
