/*
 * Walks the first-run path on an online device. The splash hands off to the consent screen, and
 * its link resolves to Policy. Its continue button stores consent, opens Home, finishes, and
 * leaves one postback row for this app under the saved ad id, whose objectId is also kept in
 * preferences.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent screen, reached from the splash. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void linkOpensPolicyAndContinueSettlesIdPostsAndOpensHome() throws Exception {
        Screens.device(true);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash moves on after a delay; two seconds of main-looper time let it start the
        // consent screen.
        Screens.idle(2000);
        PrivacyPolicy consent = Robolectric.buildActivity(PrivacyPolicy.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        TextView text = consent.findViewById(R.id.policytxt);
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
        Intent link = shadowOf(consent).getNextStartedActivity();
        assertEquals(Policy.class.getName(), consent.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        consent.findViewById(R.id.savelist).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(consent);
        assertTrue(prefs.getBoolean("verified", false));
        assertEquals(Main2Activity.class.getName(), Screens.nextStarted(consent).getComponent().getClassName());
        assertTrue(consent.isFinishing());
        String adId = prefs.getString("adId", "NA");
        // "NA" is the default read above, so any other value shows that an id was saved.
        assertNotEquals("NA", adId);
        JSONArray rows = Backend.rows("postback", Backend.where("adid", adId, "packagename", consent.getPackageName()));
        assertEquals(1, rows.length());
        // The objectId in preferences must match the one on the backend row.
        assertEquals(rows.getJSONObject(0).getString("objectId"), prefs.getString("objectId", "NA"));
    }
}
