/*
 * Checks SessionManager's derived values from a cleared session holding a fixed token: the
 * remaining-time text, the share message built from the token and name, and expiry.
 */
package ch.albenor.pathshare.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final SessionManager session = SessionManager.Companion.getInstance();

    @Before
    public void setUp() {
        session.clearSession();
        session.setToken("abc123def456");
    }

    private void expiresIn(long millis) {
        // The end time is relative to the wall clock at the call, so the expected texts rely on
        // being read right afterwards.
        session.setExpiresAt(new Date(System.currentTimeMillis() + millis));
    }

    @Test
    public void remainingTimeIsHoursAndMinutesThenSecondsInTheLastMinute() {
        // 5,400,500 ms is 1 h 30 min and half a second, shown as "01:30"; under a minute, 45,500
        // ms is shown with seconds as "00:00:45". The extra 500 ms gives slack for the time that
        // passes before the read.
        expiresIn(5_400_500);
        assertEquals("01:30", session.getRemainingTimeText());
        expiresIn(45_500);
        assertEquals("00:00:45", session.getRemainingTimeText());
    }

    @Test
    public void shareMessageCarriesTheLinkAndTheNameWhenThereIsOne() {
        // The link ends with the first six characters of the token.
        assertEquals("Follow my location live: http://localhost:8089/abc123", session.getShareMessage());
        session.setName("Hike");
        assertEquals("Follow my location live in \"Hike\": http://localhost:8089/abc123", session.getShareMessage());
    }

    @Test
    public void expiredOncePastItsEndOrWithoutAnyEnd() {
        expiresIn(60_000);
        assertFalse(session.isExpired());
        expiresIn(-1_000);
        assertTrue(session.isExpired());
        // A cleared session has no end time at all and counts as expired.
        session.clearSession();
        assertTrue(session.isExpired());
    }
}
