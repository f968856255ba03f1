/*
 * Checks Main2Activity's three home entries, each with its title and icon, and how taps alternate.
 * The count of taps is shared by all the entries. Odd taps start the screen at once with show set
 * to true. Even taps go through the interstitial and start the screen with show set to false, or
 * start it at once when no interstitial has loaded. The progress dialog has to close before the
 * taps begin.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home. */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    /**
     * Each entry is its own included view with a cattext and a catimage, and the icon is matched
     * by the resource id it was created from.
     */
    private static void assertEntry(Main2Activity home, int entry, String title, int icon) {
        View view = home.findViewById(entry);
        assertEquals(title, ((TextView) view.findViewById(R.id.cattext)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) view.findViewById(R.id.catimage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void entriesOpenTheirScreensAndTheDialogGoes() {
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEntry(home, R.id.numberlocator, "Number Locator", R.drawable.numberlocator_120);
        assertEntry(home, R.id.stdcodes, "STD Codes", R.drawable.stdcodes_120);
        assertEntry(home, R.id.isdcodes, "ISD Codes", R.drawable.isdcodes_120);
        // The taps wait until the progress dialog is no longer showing.
        Screens.waitFor(() -> !home.progressDialog.isShowing());

        // Odd tap: opens at once.
        home.findViewById(R.id.isdcodes).performClick();
        Intent first = shadowOf(home).getNextStartedActivity();
        assertEquals(ISDCodes.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("show", false));

        // Even tap: through the interstitial, opening when it closes.
        home.findViewById(R.id.stdcodes).performClick();
        Intent second = shadowOf(home).getNextStartedActivity();
        assertEquals(STDCode.class.getName(), second.getComponent().getClassName());
        assertFalse(second.getBooleanExtra("show", true));
        // The second tap is expected to start exactly one activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Even tap while no interstitial is loaded: opens at once too.
        home.interstitialAd = new com.google.android.gms.ads.InterstitialAd(home);
        home.findViewById(R.id.isdcodes).performClick();
        shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.numberlocator).performClick();
        assertEquals(FirstPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensPolicy() {
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // This performs the options item directly, without opening the menu.
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.privacypolicy, 0);
        assertEquals(Policy.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
