/*
 * Home screen with three entries that lead to the number locator, STD code and ISD code screens,
 * plus three independent ad sources. onCreate wires the entries, shows a non-cancelable progress
 * dialog and starts loading full-screen offers through OfferManager, native offers through
 * OfferManager2 and an interstitial ad. Full-screen offer callbacks arrive through this activity's
 * ProfileSetter methods, which dismiss the dialog or retry with a second page. Native-offer
 * callbacks fill adContainer. The tap counter and selectedIndex are shared between the click
 * listeners and the interstitial's onAdClosed, which opens the chosen screen after an ad.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;

public class Main2Activity extends AppCompatActivity implements ProfileSetter {

    private ActionBar actionBar;
    View numberLocatorView;
    View stdCodesView;
    View isdCodesView;
    TextView numberLocatorText;
    ImageView numberLocatorImage;
    TextView stdCodesText;
    ImageView stdCodesImage;
    TextView isdCodesText;
    ImageView isdCodesImage;
    SharedPreferences preferences;
    Typeface typeface;
    /**
     * Replaced by every loadOffers call. The callbacks, OfferLoadTask and onResume/onPause all act
     * on whichever instance is current at that moment.
     */
    OfferManager offerLoader;
    /**
     * Replaced by loadNativeAd. The native listener reads offer fields through this field, not
     * through the instance it was registered on.
     */
    OfferManager2 nativeAdLoader;
    private LinearLayout adContainer;
    private LinearLayout nativeAdView;
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    ProgressDialog progressDialog;
    /**
     * True between onPause and onResume. While it is set, onOfferAvailable only dismisses the
     * dialog and does not show the offer.
     */
    boolean paused = false;
    /**
     * 1, 2 or 3 names the entry tapped last and is read in onAdClosed() to choose the screen. 0
     * opens nothing.
     */
    int selectedIndex = 0;
    /**
     * Counts taps on all three entries together. For example, tapping the number locator and then
     * STD codes makes the second tap even, so that tap may show the interstitial.
     */
    int clickCount = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the privacy policy item gets a listener. Returning false leaves the click
        // unconsumed after Policy has been started.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem privacyPolicy = menu.findItem(R.id.privacypolicy);
        privacyPolicy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(Main2Activity.this, Policy.class);
                startActivity(intent);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        actionBar = getSupportActionBar();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The font asset is loaded once and applied to the whole action-bar title through an
        // ActionbarCus span.
        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        SpannableString s = new SpannableString("Caller Location Tracker");
        s.setSpan(new ActionbarCus("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        numberLocatorView = findViewById(R.id.numberlocator);
        stdCodesView = findViewById(R.id.stdcodes);
        isdCodesView = findViewById(R.id.isdcodes);
        adContainer = (LinearLayout) findViewById(R.id.adview);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        // Every second tap shows a loaded interstitial; the screen then opens when the ad is closed
        numberLocatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On an even tap with a loaded interstitial nothing is opened here; the screen
                // named by selectedIndex opens from the listener's onAdClosed(). Otherwise it opens
                // at once.
                selectedIndex = 1;
                clickCount++;
                if (clickCount % 2 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                } else {
                    // A screen opened directly gets show=true; the same screen opened from
                    // onAdClosed gets show=false.
                    Intent intent = new Intent(Main2Activity.this, FirstPage.class);
                    intent.putExtra("show", true);
                    startActivity(intent);
                }
            }
        });
        stdCodesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the number locator entry, with index 2 and the STD codes screen;
                // the ISD entry below uses index 3.
                selectedIndex = 2;
                clickCount++;
                if (clickCount % 2 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                } else {
                    Intent intent = new Intent(Main2Activity.this, STDCode.class);
                    intent.putExtra("show", true);
                    startActivity(intent);
                }
            }
        });
        isdCodesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = 3;
                clickCount++;
                if (clickCount % 2 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                } else {
                    Intent intent = new Intent(Main2Activity.this, ISDCodes.class);
                    intent.putExtra("show", true);
                    startActivity(intent);
                }
            }
        });
        // Each entry view holds the same child ids, so cattext and catimage are looked up inside
        // each entry's view rather than in the activity.
        numberLocatorText = (TextView) numberLocatorView.findViewById(R.id.cattext);
        numberLocatorText.setText("Number Locator");
        numberLocatorImage = (ImageView) numberLocatorView.findViewById(R.id.catimage);
        numberLocatorImage.setImageResource(R.drawable.numberlocator_120);
        stdCodesText = (TextView) stdCodesView.findViewById(R.id.cattext);
        stdCodesText.setText("STD Codes");
        stdCodesImage = (ImageView) stdCodesView.findViewById(R.id.catimage);
        stdCodesImage.setImageResource(R.drawable.stdcodes_120);
        isdCodesText = (TextView) isdCodesView.findViewById(R.id.cattext);
        isdCodesText.setText("ISD Codes");
        isdCodesImage = (ImageView) isdCodesView.findViewById(R.id.catimage);
        isdCodesImage.setImageResource(R.drawable.isdcodes_120);
        // Dismissed by onOfferAvailable, onNoOffer and onOfferClosed, or by onPageEmpty/onOfferTaken
        // with anything but "1". If none of these fire, it stays because it is not cancelable.
        try {
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Offers are first requested for page "1". onPageEmpty or onOfferTaken receiving "1"
        // retries with page "2", replacing offerLoader and leaving the dialog up.
        loadOffers("1");
        // Native offers and the interstitial load independently of the dialog; none of their
        // callbacks dismisses it.
        loadNativeAd("1");
        loadInterstitialAd();
    }

    void loadNativeAd(String page) {
        nativeAdLoader = new OfferManager2(this, page);
        // Every onOfferAvailable call inflates and adds one more view to adContainer. The button text
        // comes from offer.buttonText and the banner from offer.proImageUrl.
        nativeAdLoader.setListener(new FieldSetter() {
            @Override
            public void onOfferAvailable(String page) {
                LayoutInflater inflater = LayoutInflater.from(Main2Activity.this);
                // Inflated without attaching and then added explicitly, so each call appends one
                // new view; nativeAdView then points at the latest one.
                nativeAdView = (LinearLayout) inflater.inflate(R.layout.customnativexml, adContainer, false);
                adContainer.addView(nativeAdView);
                ImageView icon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                android.widget.TextView title = (android.widget.TextView) nativeAdView.findViewById(R.id.native_ad_title);
                android.widget.TextView body = (android.widget.TextView) nativeAdView.findViewById(R.id.native_ad_body);
                ImageView image = (ImageView) nativeAdView.findViewById(R.id.native_ad_media);
                ProgressBar progressBar = (ProgressBar) nativeAdView.findViewById(R.id.progress);
                // The layout's progress bar is hidden as soon as an offer fills the view.
                progressBar.setVisibility(View.GONE);
                Button callToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);
                callToAction.setText(nativeAdLoader.offer.buttonText);
                title.setText(nativeAdLoader.offer.offerName);
                body.setText(nativeAdLoader.offer.description);
                nativeAdLoader.loadIcon(nativeAdLoader.offer.imageUrl, icon);
                nativeAdLoader.loadBanner(nativeAdLoader.offer.proImageUrl, image);
                // The button is handed to bindButton only after its text has been set from the
                // offer.
                nativeAdLoader.bindButton(callToAction);
            }

            @Override
            public void onOfferShown(String page) {
                // adContainer is made visible only in this callback, not when views are added.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void setGender(String gender) {

            }

            @Override
            public void onNoOffer(String page) {

            }

            @Override
            public void onPageEmpty(String page) {

            }

            @Override
            public void onOfferTaken(String page) {

            }
        });
        // Runs on the thread-pool executor, so this fetch is not queued behind the offer fetch or
        // other serial AsyncTasks.
        new RefreshNativeAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onOfferAvailable(String page) {
        if (!paused) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog is dismissed first so it does not cover the offer. showOffer runs only if
            // the current loader reports an available offer.
            if (offerLoader != null && offerLoader.isOfferAvailable()) {
                offerLoader.showOffer();
            }
        } else {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNoOffer(String page) {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOfferShown(String page) {

    }

    @Override
    public void onOfferClicked(String page) {

    }

    @Override
    public void onOfferClosed(String page) {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageEmpty(String page) {
        // page.equals throws if page is null.
        if (page.equals("1")) {
            // The fallback to page "2" happens at most once, because an empty result for "2" takes
            // the dismiss branch.
            loadOffers("2");
        } else {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOfferTaken(String page) {
        // Same rule as onPageEmpty: an offer already taken on page "1" retries with page "2", and
        // any other page ends loading.
        if (page.equals("1")) {
            loadOffers("2");
        } else {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void loadOffers(String page) {
        // An earlier loader keeps this activity as its listener, but onOfferAvailable and the
        // pause hooks always act on the newest loader.
        offerLoader = new OfferManager(this, page);
        offerLoader.setListener(this);
        new OfferLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class OfferLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The field is read when the task runs, not when it is created. A task started for
                // page "1" but run after loadOffers("2") therefore fetches with the page-"2"
                // loader.
                if (Main2Activity.this.offerLoader != null)
                    Main2Activity.this.offerLoader.fetchOffers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    private class RefreshNativeAdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Same late read of the field as OfferLoadTask, applied to the native-offer
                // loader.
                if (Main2Activity.this.nativeAdLoader != null)
                    Main2Activity.this.nativeAdLoader.fetchOffers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    void loadInterstitialAd() {
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        // Loading is asynchronous, so isLoaded() in the tap handlers stays false until it
        // finishes, and taps made before then open screens directly.
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // A new ad is requested on every close so the next even tap can show one; until it
                // loads, even taps open screens directly.
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
                if (selectedIndex == 1) {
                    Intent intent = new Intent(Main2Activity.this, FirstPage.class);
                    intent.putExtra("show", false);
                    startActivity(intent);
                } else if (selectedIndex == 2) {
                    Intent intent = new Intent(Main2Activity.this, STDCode.class);
                    intent.putExtra("show", false);
                    startActivity(intent);
                } else if (selectedIndex == 3) {
                    Intent intent = new Intent(Main2Activity.this, ISDCodes.class);
                    intent.putExtra("show", false);
                    startActivity(intent);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Nothing requests a new ad after a failed load. Because no ad can be shown,
                // onAdClosed never fires and every tap opens its screen directly.
                super.onAdFailedToLoad(i);
            }

            @Override
            public void d() {
                super.d();
            }

            @Override
            public void a() {
                super.a();
            }

            @Override
            public void b() {
                super.b();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // setAlreadyShown mirrors paused on the current loader. A loader created later by
        // loadOffers gets no call until the next pause or resume.
        if (offerLoader != null) offerLoader.setAlreadyShown(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (offerLoader != null) offerLoader.setAlreadyShown(true);
    }
}
