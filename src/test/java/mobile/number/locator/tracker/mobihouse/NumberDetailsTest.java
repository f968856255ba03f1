/*
 * Builds NumberDetails from intents, some made by hand and some started by the STD and ISD
 * pickers, then reads its text views to check which title, labels and values each extra produces.
 * The picker tests go through the real pickers: a spinner row is selected and savelist is clicked,
 * so they also depend on each picker's list order.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details screen, and the STD and ISD screens that open it. */
@RunWith(RobolectricTestRunner.class)
public class NumberDetailsTest {

    /**
     * setup() runs create, start and resume, so the texts are already filled when the activity is
     * returned.
     */
    private static NumberDetails open(Intent intent) {
        return Robolectric.buildActivity(NumberDetails.class, intent).setup().get();
    }

    /**
     * A ClassCastException here means the id does not name a text view.
     */
    private static String text(NumberDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void providerAndCircleShowTheLookupResult() {
        NumberDetails details = open(new Intent().putExtra("provider", "Airtel").putExtra("circle", "Delhi"));
        assertEquals("Mobile Number Locator", text(details, R.id.namelist));
        assertEquals("Airtel", text(details, R.id.name));
        assertEquals("Delhi", text(details, R.id.locationName));

        // A back press alone is expected to leave the screen open; only the savelist button
        // finishes it.
        details.onBackPressed();
        assertFalse(details.isFinishing());
        details.findViewById(R.id.savelist).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void stdCodePickOpensStdDetails() {
        STDCode std = Robolectric.buildActivity(STDCode.class).setup().get();
        ((Spinner) std.findViewById(R.id.country)).setSelection(1);
        // The selection must be set before the click; row 1 is expected to give Mumbai with 022
        // below.
        std.findViewById(R.id.savelist).performClick();
        // The intent the picker started is the exact intent the details screen is built from.
        NumberDetails details = open(shadowOf(std).getNextStartedActivity());
        assertEquals("STD Code Details", text(details, R.id.namelist));
        assertEquals("City Name: ", text(details, R.id.network));
        assertEquals("Mumbai", text(details, R.id.name));
        assertEquals("STD Code: ", text(details, R.id.location));
        assertEquals("022", text(details, R.id.locationName));
    }

    @Test
    public void isdCodePickOpensIsdDetails() {
        ISDCodes isd = Robolectric.buildActivity(ISDCodes.class).setup().get();
        ((Spinner) isd.findViewById(R.id.country)).setSelection(2);
        // Row 2 of the ISD list is expected to give Kenya with +254.
        isd.findViewById(R.id.savelist).performClick();
        NumberDetails details = open(shadowOf(isd).getNextStartedActivity());
        assertEquals("ISD Code Details", text(details, R.id.namelist));
        assertEquals("Country Name: ", text(details, R.id.network));
        assertEquals("Kenya", text(details, R.id.name));
        assertEquals("Country Code: ", text(details, R.id.location));
        assertEquals("+254", text(details, R.id.locationName));
    }

    @Test
    public void laterExtrasWin() {
        // With both provider and code set, the ISD title and the code's value show while the name
        // keeps the provider, so the code's branch overrides the title and the right-hand value.
        NumberDetails details = open(new Intent().putExtra("provider", "Airtel").putExtra("code", "+91"));
        assertEquals("ISD Code Details", text(details, R.id.namelist));
        assertEquals("Airtel", text(details, R.id.name));
        assertEquals("+91", text(details, R.id.locationName));
    }
}
