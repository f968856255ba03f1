/*
 * Covers the splash's three ways out. Offline, it shows a toast and stays open. Online without
 * consent, it opens PrivacyPolicy after about two seconds and finishes. Online with consent, it
 * opens Main2Activity after posting this install's row to the backend once. The last test reads
 * the backend through Backend and matches the stored adId and objectId against that row.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The splash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void offlineShowsToastAndStays() {
        Screens.device(false);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds is well past the two-second delay, so nothing is still pending when the
        // checks run.
        Screens.idle(3000);
        assertEquals("Please Check Your Network Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void onlineAndNotVerifiedOpensConsentAfterTwoSeconds() {
        Screens.device(true);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing has started by 1900 ms, and the next 200 ms bring it to 2100 ms, so the switch
        // happens between the two.
        Screens.idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Screens.idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void verifiedStartPostsThisInstallOnceAndOpensHome() throws Exception {
        Screens.device(true);
        SharedPreferences prefs = Screens.consented("NA");
        prefs.edit().putBoolean("isRandom", false).commit();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Main2Activity.class.getName(), Screens.nextStarted(splash).getComponent().getClassName());
        String adId = prefs.getString("adId", "NA");
        // The splash is expected to store a real advertising id rather than the "NA" default.
        assertNotEquals("NA", adId);
        JSONArray rows = Backend.rows("postback", Backend.where("adid", adId, "packagename", splash.getPackageName()));
        assertEquals(1, rows.length());
        assertEquals("Mobile Caller Location Tracker", rows.getJSONObject(0).getString("offername"));
        // A matching objectId shows that sendPostback parsed the reply for the row it created.
        assertEquals(rows.getJSONObject(0).getString("objectId"), prefs.getString("objectId", "NA"));

        // The second start keeps the same adId and adds no row, so the postback is sent only once
        // per install.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Main2Activity.class.getName(), Screens.nextStarted(again).getComponent().getClassName());
        assertEquals(adId, prefs.getString("adId", "NA"));
        // This filter uses only adid, so it would also count rows posted under other packages.
        assertEquals(1, Backend.rows("postback", Backend.where("adid", adId)).length());
    }
}
