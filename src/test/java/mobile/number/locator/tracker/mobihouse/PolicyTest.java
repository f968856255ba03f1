/*
 * Opens the privacy policy, waits for its loading dialog to close, checks the sections filled from
 * the asset text, and checks that the up button finishes the screen.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    @Test
    public void showsTheSectionsOfTheAssetAndUpCloses() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        Screens.waitFor(() -> !policy.progressDialog.isShowing());
        String content = ((TextView) policy.findViewById(R.id.content)).getText().toString();
        assertTrue(content.startsWith("Caller Location Tracker looks up"));
        String info = ((TextView) policy.findViewById(R.id.info1)).getText().toString();
        // Trimming and then splitting on runs of newlines counts non-blank lines, so 8 means eight
        // entries however many blank lines lie between them.
        assertEquals(8, info.trim().split("\n+").length);
        assertTrue(((TextView) policy.findViewById(R.id.security1)).getText().toString().contains("HTTPS"));
        assertEquals(2, ((TextView) policy.findViewById(R.id.contact1)).getText().toString().trim().split("\n+").length);

        // android.R.id.home is the id the action bar's up arrow sends.
        policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(policy.isFinishing());
    }
}
