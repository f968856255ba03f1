/*
 * Sends the store's INSTALL_REFERRER broadcast twice. The first referrer replaces "NA" in this
 * install's postback row, while the second only updates the saved preference and neither changes
 * the row nor adds one. referrer() runs the started ReferrerInstallService by hand until it stops
 * itself.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrer reaches this install's postback row, once. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    /** Sends the store's referrer broadcast and runs the service that it starts until it stops. */
    private static void referrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // The short idle lets the receiver run and record the service start.
        Screens.idle(100);
        // Robolectric only records the start, so the service is built from that intent and started
        // here.
        ReferrerInstallService service = Robolectric.buildService(ReferrerInstallService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Waiting for stopSelf means the service's backend update has finished before the rows are
        // read.
        Screens.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static JSONArray ownRows(String adId) {
        return Backend.rows("postback", Backend.where("adid", adId, "packagename", RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void firstReferrerIsAddedToThisInstallsPostback() throws Exception {
        Screens.device(true);
        SharedPreferences prefs = Screens.consented("referrer-user-13");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the splash's next screen gives it time to post this install's row, which
        // starts with referrer "NA".
        Screens.nextStarted(splash);
        assertEquals("NA", ownRows("referrer-user-13").getJSONObject(0).getString("referrer"));

        referrer("utm_source=mcloc");
        assertEquals("utm_source=mcloc", prefs.getString("referrer", "NA"));
        assertEquals("utm_source=mcloc", ownRows("referrer-user-13").getJSONObject(0).getString("referrer"));

        referrer("utm_source=other");
        assertEquals("utm_source=other", prefs.getString("referrer", "NA"));
        JSONArray rows = ownRows("referrer-user-13");
        // Still a single row, keeping the first referrer: a later referrer is saved locally but
        // not sent again.
        assertEquals(1, rows.length());
        assertEquals("utm_source=mcloc", rows.getJSONObject(0).getString("referrer"));
    }
}
