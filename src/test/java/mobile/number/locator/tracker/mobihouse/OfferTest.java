/*
 * Drives the offer flow against a test backend. Building Home starts a full-screen FullAd or fills
 * its native container, an install press writes a click row and opens the store, and a fresh
 * install of a clicked package posts a postback row. Screens.consented preferences and backend
 * rows carry state between steps, and each test uses its own ad id to keep its rows apart. The
 * later tests call OfferManager and OfferManager2 directly to check which row a device takes,
 * single reporting to the listener, the version list and two InstallService starts run together.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The full-screen offer, the native offer on Home, and the install postback; then the offer
 * rules: the application id, the page-2 pair, either row order, one report per
 * page, vsupport, and two installs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {
    /**
     * The package that page 1 is expected to offer first.
     */
    private static final String WEATHER = "com.example.weatherdaily";

    /** Opens Home and the full-screen offer that it starts. */
    private static FullAd fullAd() {
        // Building Home starts the fetch, and the FullAd intent is taken from what Home started,
        // so its extras come from the served offer.
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Intent offer = Screens.nextStarted(home);
        assertEquals(FullAd.class.getName(), offer.getComponent().getClassName());
        return Robolectric.buildActivity(FullAd.class, offer).setup().get();
    }

    /**
     * Each install press is expected to add one row to alladclick for this ad id and package.
     */
    private static int clicks(String adId, String packageName) {
        return Backend.rows("alladclick", Backend.where("adid", adId, "packagename", packageName)).length();
    }

    /** A listener that notes the name of each callback it gets. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // Every interface method is answered by recording its name and returning null, so this
        // fits only listeners whose methods return void or objects, since a primitive return would
        // fail on unboxing null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        }));
    }

    /** Runs the loader's fetch off the main thread, as Home does, then what it posted back. */
    private static void fetch(Runnable fetchOffers) throws InterruptedException {
        // join() makes sure the fetch has finished and posted its callbacks; idle() then runs them
        // on the test thread.
        Thread thread = new Thread(fetchOffers);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullScreenOfferShowsAndDownloadRecordsPostsAndOpens() {
        // Seeds the consent, the ad id and the stored key, so the request is accepted and its rows
        // are tagged offer-user-4.
        Screens.consented("offer-user-4");
        FullAd ad = fullAd();
        assertEquals(WEATHER, ad.getIntent().getStringExtra("packageName"));
        assertEquals("Weather Daily", ad.appName.getText().toString());
        assertEquals("Hourly forecasts for your city.", ad.appDescription.getText().toString());
        // A background that is not a ColorDrawable fails with a ClassCastException, not an
        // assertion.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) ad.layout.getBackground()).getColor());
        assertEquals(0xFF212121, ad.appName.getCurrentTextColor());
        assertEquals(0xFF616161, ad.appDescription.getCurrentTextColor());
        assertEquals(0xFF2E7D32, ((ColorDrawable) ad.downloadButton.getBackground()).getColor());
        assertEquals("Install", ad.downloadButton.getText().toString());
        // The icon arrives in the background, so it is polled for rather than checked at once.
        Screens.waitFor(() -> ad.appIcon.getDrawable() != null);

        ad.downloadButton.performClick();
        Intent store = shadowOf(ad).getNextStartedActivity();
        // The referrer is URL-encoded: utm_source%3Dmcloc decodes to utm_source=mcloc, the value
        // ReferrerTest feeds back.
        assertEquals(Uri.parse("market://details?id=" + WEATHER + "&referrer=utm_source%3Dmcloc"), store.getData());
        assertTrue(ad.isFinishing());
        // The click row is written off the main thread, hence the wait.
        Screens.waitFor(() -> clicks("offer-user-4", WEATHER) == 1);

        // A second screen built from the same intent stands for a return visit: its press adds a
        // second click row, yet countOffers for "offers" stays 1.
        FullAd again = Robolectric.buildActivity(FullAd.class, ad.getIntent()).setup().get();
        again.downloadButton.performClick();
        Screens.waitFor(() -> clicks("offer-user-4", WEATHER) == 2);
        assertEquals(1, again.countOffers(WEATHER, "offers"));

        FullAd closed = Robolectric.buildActivity(FullAd.class, ad.getIntent()).setup().get();
        closed.closeButton.performClick();
        assertTrue(closed.isFinishing());
    }

    /** Also the page-2 rule: on a device whose country is not "in", the pair's global row shows until it is installed. */
    @Test
    public void offerWithAPostbackIsNotShown() throws Exception {
        Screens.consented("offer-user-4b");
        // A postback with offertype 0 for the weather package marks it installed for this ad id,
        // which makes Home skip page 1's offer.
        Backend.post("postback", Backend.where("adid", "offer-user-4b", "packagename", WEATHER, "offertype", 0));
        // Cleared so that the check below proves Home set itself as the callback again when it
        // moved to page 2.
        FullAd.callback = null;
        FullAd ad = fullAd();
        // Page 1's offer is passed over; Home then asks for page 2, whose global offer shows.
        assertEquals("com.example.unitconverter", ad.getIntent().getStringExtra("packageName"));
        assertEquals("2", ad.getIntent().getStringExtra("page"));
        assertTrue(FullAd.callback instanceof Main2Activity);

        // Once page 2's global offer was installed too, Home opens no offer and its dialog goes.
        Backend.post("postback", Backend.where("adid", "offer-user-4b", "packagename", "com.example.unitconverter", "offertype", 0));
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Waits for the loader to reach page 2 and for no AsyncTask worker to still be running;
        // idle(1000) then runs delayed main-thread work such as the dialog dismissal.
        Screens.waitFor(() -> "2".equals(home.offerLoader.page)
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        Screens.idle(1000);
        assertFalse(home.progressDialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void nativeOfferFillsHomesContainerAndItsButtonRecordsAndPosts() {
        Screens.consented("offer-user-5");
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The container is expected to start hidden; VISIBLE signals that the offer's view was
        // added.
        LinearLayout container = home.findViewById(R.id.adview);
        Screens.waitFor(() -> container.getVisibility() == View.VISIBLE);
        View ad = container.getChildAt(0);
        assertEquals("QR Scanner", ((android.widget.TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Scan any code in a second.", ((android.widget.TextView) ad.findViewById(R.id.native_ad_body)).getText().toString());
        Button install = ad.findViewById(R.id.native_ad_call_to_action);
        assertEquals("Install", install.getText().toString());
        assertNotNull(((ImageView) ad.findViewById(R.id.native_ad_media)).getDrawable());
        Screens.waitFor(() -> ((ImageView) ad.findViewById(R.id.native_ad_icon)).getDrawable() != null);

        // Two presses: each is expected to add a click row, making 2 below, while countOffers
        // still reports 1.
        install.performClick();
        install.performClick();
        Screens.waitFor(() -> clicks("offer-user-5", "com.example.qrscanner") == 2);
        assertEquals(1, home.nativeAdLoader.countOffers("com.example.qrscanner", "offers"));
        Intent started;
        // Home may have started other screens first, so started intents are skipped until the
        // store's ACTION_VIEW one; if none comes, waitFor fails after 20 s.
        do {
            started = Screens.nextStarted(home);
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("market", started.getData().getScheme());
    }

    @Test
    public void requestWithoutTheStoredKeyGetsNoOfferAndTheDialogGoes() {
        // Removing "mcloc_" after consenting sends the request without the stored key; the test
        // expects no offer screen, a GONE container and the dialog dismissed rather than left up.
        Screens.consented("offer-user-nokey").edit().remove("mcloc_").commit();
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Screens.waitFor(() -> !home.progressDialog.isShowing());
        Screens.idle(1000);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.GONE, home.findViewById(R.id.adview).getVisibility());
    }

    /** The pair's row for this device is the offer whichever row comes first; the page is reported once. */
    @Test
    public void pairsRowForTheDeviceIsTheOfferInEitherOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Page 2 with offertype 5 is expected to hold the pair as two rows, local first;
        // globalFirst swaps them.
        JSONArray localFirst = Backend.rows("mcloc", Backend.where("page", 2, "offertype", 5));
        JSONArray globalFirst = new JSONArray().put(localFirst.get(1)).put(localFirst.get(0));
        // The empty country gets the global-first list and "in" the local-first one; the country
        // string doubles as the assertion message.
        for (String country : new String[]{"", "in"}) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
            List<String> calls = new ArrayList<>();
            OfferManager offers = new OfferManager(app, "2");
            offers.setListener(recorder(ProfileSetter.class, calls));
            offers.handleOfferResponse((country.isEmpty() ? globalFirst : localFirst).toString());
            assertTrue(country, offers.isOfferAvailable());
            // Exactly one onOfferAvailable for a two-row response: the listener hears once per
            // page, not once per row.
            assertEquals(country, Arrays.asList("onOfferAvailable"), calls);
        }
    }

    @Test
    public void nativeOfferIsReportedOnceAndNeedsNoListener() throws Exception {
        Screens.consented("offer-user-5b");
        // Policy only supplies a live activity context.
        Activity activity = Robolectric.buildActivity(Policy.class).setup().get();
        // No listener is set; the fetch is still expected to set offerReady without one.
        OfferManager2 unheard = new OfferManager2(activity, "1");
        fetch(unheard::fetchOffers);
        assertTrue(unheard.offerReady);

        // Page 2's pair has its local row first; this device takes the global one.
        List<String> calls = new ArrayList<>();
        OfferManager2 pair = new OfferManager2(activity, "2");
        pair.setListener(recorder(FieldSetter.class, calls));
        fetch(pair::fetchOffers);
        assertEquals(Arrays.asList("onOfferAvailable"), calls);
        // The global row's package is expected here even though the local row comes first in the
        // response.
        assertEquals("com.example.flashlight", pair.offer.packageName);
    }

    @Test
    public void vsupportWithout20IsRefused() throws Exception {
        OfferManager offers = new OfferManager(RuntimeEnvironment.getApplication(), "1");
        // The list must contain 20; 19 and 21 on either side of it do not count.
        assertFalse(offers.isVersionSupported(new JSONArray("[19, 21]")));
        assertTrue(offers.isVersionSupported(new JSONArray("[19, 20]")));
    }

    @Test
    public void installOfAClickedOfferPostsItsPostback() throws Exception {
        Screens.consented("offer-user-12");
        fullAd().downloadButton.performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WEATHER));
        // EXTRA_REPLACING marks an update, and the next broadcast names a package that was never
        // clicked; neither is expected to start InstallService.
        Screens.deliver(InstallReceiver.class, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        Screens.deliver(InstallReceiver.class, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notclicked")));
        assertNull(shadowOf(app).getNextStartedService());

        Screens.deliver(InstallReceiver.class, added);
        // Robolectric only records the started service, so it is built from that intent and run by
        // hand.
        Robolectric.buildService(InstallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Screens.waitFor(() -> Backend.rows("postback", Backend.where("adid", "offer-user-12")).length() == 1);
        JSONObject postback = Backend.rows("postback", Backend.where("adid", "offer-user-12")).getJSONObject(0);
        assertEquals(WEATHER, postback.getString("packagename"));
        assertEquals("Weather Daily", postback.getString("offername"));
        // The postback keeps the offer's type 5 as realoffertype while offertype is 0.
        assertEquals(5, postback.getInt("realoffertype"));
        assertEquals(0, postback.getInt("offertype"));
    }

    @Test
    public void twoInstallsAtOnceEachPostTheirOwnOffer() throws Exception {
        Screens.consented("offer-user-12b");
        CountDownLatch busy = new CountDownLatch(1);
        // The latch holds AsyncTask's serial executor, so any work both starts below hand to it
        // waits until countDown releases them together.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class).create();
        service.withIntent(new Intent().putExtra("packageName", "com.example.meteo")
                .putExtra("offerName", "Météo Plus").putExtra("offerType", "5")).startCommand(0, 1);
        service.withIntent(new Intent().putExtra("packageName", WEATHER)
                .putExtra("offerName", "Weather Daily").putExtra("offerType", "5")).startCommand(0, 2);
        busy.countDown();
        Screens.waitFor(() -> Backend.rows("postback", Backend.where("adid", "offer-user-12b")).length() == 2);
        assertEquals("Météo Plus", Backend.rows("postback", Backend.where("adid", "offer-user-12b",
                "packagename", "com.example.meteo")).getJSONObject(0).getString("offername"));
        // Exactly one row for the weather package: each start posted its own package once.
        assertEquals(1, Backend.rows("postback", Backend.where("adid", "offer-user-12b", "packagename", WEATHER)).length());
    }
}
