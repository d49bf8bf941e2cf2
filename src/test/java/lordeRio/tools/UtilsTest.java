/*
 * Pins Utils' form checks and display formats by example. It runs under Robolectric with a plain
 * android.app.Application, so the app's own Application class is not created.
 */
package lordeRio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The checks the contact, seller and login forms rely on, and the formats screens show numbers and
 * dates in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void emailAddressesAreValidatedAsTyped() {
        assertTrue(Utils.validateEmail("thandi@example.com"));
        // Leading and trailing spaces are accepted, so the check works on the trimmed text.
        assertTrue(Utils.validateEmail(" sales@vanwykmotors.example "));

        assertFalse(Utils.validateEmail(null));
        assertFalse(Utils.validateEmail(""));
        assertFalse(Utils.validateEmail("   "));
        // Both sides of the @ must be non-empty, and a space anywhere inside the address fails it.
        assertFalse(Utils.validateEmail("thandi@"));
        assertFalse(Utils.validateEmail("@example.com"));
        assertFalse(Utils.validateEmail("thandi example.com"));
        assertFalse(Utils.validateEmail("thandi@exa mple.com"));
    }

    @Test
    public void phoneNumbersAreTenDigitsStartingWithZero() {
        assertTrue(Utils.validatePhoneNumber("0821234567"));
        // Spaces between digit groups are allowed but dashes are not; the rest must be exactly ten
        // digits with a leading 0, so nine or eleven digits, or no leading 0, fail.
        assertTrue(Utils.validatePhoneNumber("082 123 4567"));

        assertFalse(Utils.validatePhoneNumber(null));
        assertFalse(Utils.validatePhoneNumber(""));
        assertFalse(Utils.validatePhoneNumber("082123456"));
        assertFalse(Utils.validatePhoneNumber("08212345678"));
        assertFalse(Utils.validatePhoneNumber("8212345678"));
        assertFalse(Utils.validatePhoneNumber("082-123-4567"));
        assertFalse(Utils.validatePhoneNumber("082123456x"));
    }

    @Test
    public void basicAuthorizationEncodesUserColonPasswordInUtf8() {
        // The expected value is "Basic " followed by the Base64 of "user:password" as UTF-8.
        assertEquals("Basic dGhhbmRpQGV4YW1wbGUuY29tOnNlY3JldDEyMw==",
                Utils.getAuthorizationHeader("thandi@example.com", "secret123"));
        // A colon and a non-ASCII letter in the password, on one line (no wrap).
        assertEquals("Basic c2lwaG9AZXhhbXBsZS5jb206cMOkOnNz",
                Utils.getAuthorizationHeader("sipho@example.com", "p\u00e4:ss"));
    }

    @Test
    public void numbersAreFormattedForDialingAndForDisplay() {
        // Spaces, dashes and brackets are dropped but a leading + stays; null gives an empty
        // string rather than an exception.
        assertEquals("0821234567", Utils.formatNumber(" 082 123-4567 "));
        assertEquals("+27821234567", Utils.formatNumber("+27 (82) 123 4567"));
        assertEquals("", Utils.formatNumber(null));

        // Digits are grouped in threes from the right with a space: 1234567 gives "1 234 567",
        // while three digits or fewer, and text that is not a number, come back unchanged.
        assertEquals("1 234 567", Utils.formatNumberSpace("1234567"));
        assertEquals("1 000", Utils.formatNumberSpace("1000"));
        assertEquals("999", Utils.formatNumberSpace("999"));
        assertEquals("0", Utils.formatNumberSpace("0"));
        assertEquals("abc", Utils.formatNumberSpace("abc"));
    }

    @Test
    public void datesAreShownAsDayShortMonthAndYear() {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes every field, so seconds and milliseconds are 0 and only the fields set
        // below count.
        calendar.clear();
        calendar.set(2019, Calendar.MARCH, 5, 23, 59);
        // 23:59 still shows the 5th, because the calendar and the formatter use the same default
        // time zone; the year is shown with two digits.
        assertEquals("05 Mar 19", Utils.getFormattedDate(calendar.getTimeInMillis()));

        // Hour 0 is midnight at the start of the 31st.
        calendar.set(2025, Calendar.DECEMBER, 31, 0, 0);
        assertEquals("31 Dec 25", Utils.getFormattedDate(calendar.getTimeInMillis()));
    }
}
