/*
 * Checks that ErrorMessages.getErrorMessage turns numeric codes into fixed texts, with JUnit under
 * Robolectric. One test samples one code from each of several thousands. One shows that all of
 * 2000 to 2999 share a text while 3000 falls back. One shows that codes with no text give the
 * plain error text, whether negative or inside a thousand that has other texts.
 */
package playback.meta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void eachRangeGivesItsText() {
        assertEquals("success", ErrorMessages.getErrorMessage(0));
        assertEquals("play integrity verification failed, play services not available", ErrorMessages.getErrorMessage(1271));
        assertEquals("play integrity network error", ErrorMessages.getErrorMessage(1304));
        assertEquals("meta data in bad format", ErrorMessages.getErrorMessage(3105));
        assertEquals("error getting meta, server error", ErrorMessages.getErrorMessage(5123));
        assertEquals("keys expired", ErrorMessages.getErrorMessage(6187));
    }

    @Test
    public void theWholePermissionBandIsPermissionDenied() {
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2000));
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2005));
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2999));
        assertEquals("error", ErrorMessages.getErrorMessage(3000));
    }

    @Test
    public void unknownCodesGiveError() {
        assertEquals("error", ErrorMessages.getErrorMessage(-1));
        // 6102 sits in the same thousand as 6187, yet it gets the fallback text.
        assertEquals("error", ErrorMessages.getErrorMessage(6102));
    }
}
