/*
 * Drives FirstPage under Robolectric. search picks a country by its spinner position, types a
 * number, taps the look-up button and waits 300 ms, and the tests then read either the next
 * started activity or the field's error. Setting launchCount to 1 before building the page keeps
 * the rate prompt from opening, and firstOpenPromptsRating covers the prompt with a count of 0.
 * The tests that open NumberDetails check its provider, circle and nodata extras.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The number lookup, and the rate prompt it opens. */
@RunWith(RobolectricTestRunner.class)
public class FirstPageTest {

    /**
     * Setting launchCount to 1 keeps RateActivity from being started, so the next started activity
     * can only come from the lookup.
     */
    private static FirstPage search(int country, String number) {
        FirstPage.launchCount = 1;
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        ((Spinner) page.findViewById(R.id.country)).setSelection(country);
        EditText field = page.findViewById(R.id.txtEdit);
        field.requestFocus();
        shadowOf(page).setCurrentFocus(field); // the host reports focus only when told
        field.setText(number);
        page.findViewById(R.id.savelist).performClick();
        Screens.idle(300);
        return page;
    }

    @Test
    public void tooShortNumberShowsError() {
        // Two digits is too short, so the tap is expected to set the error text and start nothing.
        FirstPage page = search(0, "98");
        assertEquals("Enter The Mobilenumber", ((EditText) page.findViewById(R.id.txtEdit)).getError().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void tapWithNothingFocusedStillChecksTheNumber() {
        // Unlike search, no focus is set here, and the check is still expected to run.
        FirstPage.launchCount = 1;
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        EditText field = page.findViewById(R.id.txtEdit);
        field.setText("98");
        page.findViewById(R.id.savelist).performClick();
        Screens.idle(300);
        assertEquals("Enter The Mobilenumber", field.getError().toString());
    }

    @Test
    public void otherCountryDoesNothing() {
        // A ten-digit number at spinner position 3 is expected to give neither an error nor an
        // activity, even after another second.
        FirstPage page = search(3, "2025550123");
        Screens.idle(1000);
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(((EditText) page.findViewById(R.id.txtEdit)).getError());
    }

    @Test
    public void withoutAdIdOpensAlert() {
        FirstPage page = search(0, "9876543210");
        // The lookup finishes asynchronously, so the test waits until an activity is queued.
        Screens.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent details = shadowOf(page).getNextStartedActivity();
        assertEquals("yes", details.getStringExtra("nodata"));
        // Building NumberDetails with the intent it received shows the title "Alert!".
        NumberDetails alert = Robolectric.buildActivity(NumberDetails.class, details).setup().get();
        assertEquals("Alert!", ((TextView) alert.findViewById(R.id.namelist)).getText().toString());
    }

    @Test
    public void knownSeriesOpenTheirDetailsAndUnknownOpensAlert() {
        // The consent is stored for this user before any lookup.
        Screens.consented("lookup-user-6");
        // Each row holds a spinner position, a number, the expected provider and the expected
        // circle. The last series is unknown, so it expects both values to be null and nodata to
        // be "yes".
        String[][] cases = {{"0", "9876543210", "Airtel", "Delhi"}, {"1", "1712345678", "Grameenphone", "Bangladesh"},
                {"2", "722123456", "Safaricom", "Kenya"}, {"0", "1234567890", null, null}};
        for (String[] lookup : cases) {
            FirstPage page = search(Integer.parseInt(lookup[0]), lookup[1]);
            Intent details = Screens.nextStarted(page);
            assertEquals(NumberDetails.class.getName(), details.getComponent().getClassName());
            assertEquals(lookup[2], details.getStringExtra("provider"));
            assertEquals(lookup[3], details.getStringExtra("circle"));
            // A known series is expected to have no nodata extra at all.
            assertEquals(lookup[2] == null ? "yes" : null, details.getStringExtra("nodata"));
        }
    }

    @Test
    public void upCloses() {
        FirstPage.launchCount = 1;
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        // A RoboMenuItem with the home id stands for the up arrow.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        page.onOptionsItemSelected(up);
        assertTrue(page.isFinishing());
    }

    @Test
    public void firstOpenPromptsRating() {
        // With a count of 0 the first open is expected to start RateActivity.
        FirstPage.launchCount = 0;
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        Screens.idle(300);
        Intent prompt = shadowOf(page).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), prompt.getComponent().getClassName());

        RateActivity rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        rate.findViewById(R.id.rate).performClick();
        // Rate is expected to view the store details page for this package and then finish after a
        // short wait.
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=mobile.number.locator.tracker.mobihouse"), market.getData());
        Screens.idle(300);
        assertTrue(rate.isFinishing());

        // A second prompt built from the same intent finishes straight away when "not now" is
        // tapped.
        RateActivity later = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        later.findViewById(R.id.notnow).performClick();
        assertTrue(later.isFinishing());

        // Opening FirstPage again with the count left by the first open is expected to start no
        // prompt.
        FirstPage again = Robolectric.buildActivity(FirstPage.class).setup().get();
        Screens.idle(300);
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
