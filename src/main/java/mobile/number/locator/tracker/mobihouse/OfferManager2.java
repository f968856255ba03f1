/*
 * Fetches ad offers for one numbered page from a Parse-style REST endpoint and narrows them by
 * several tests: the ad-tracking preference, a vsupport value, the allowglobal flag, the device
 * country and a check for an existing postback. The entry that passes is exposed as an Offer.
 * fetchOffers blocks on the network and hands the raw results array to onOffersReceived, which
 * posts onOfferAvailable back with runOnUiThread, so it is meant to run on a worker thread.
 * parseOffer only runs when a listener is set, so setListener must come before fetchOffers for
 * offer to be filled. bindButton stores the offer in a local SQLite table, logs the click on an
 * AsyncTask and opens the tracking URL. Results reach the FieldSetter listener, tagged with page,
 * and shared preferences supply the ad id and application id and receive per-page offer keys.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferManager2 {

    /**
     * Set by parseOffer for the entry it accepts. While it stays null, a button click calls
     * onNoOffer instead of opening a tracking link.
     */
    public Offer offer;
    /**
     * Default preferences of the activity: read for "adId", "mcloc_" and "isLimitAdTrack", and
     * written with "objectId" and the per-page offer keys.
     */
    SharedPreferences prefs;
    /**
     * Set true by onOffersReceived once an entry passes the postback check, and parseOffer builds
     * nothing while it is false. A later non-matching element in the same loop does not reset it,
     * so the two-entry loops use it to decide whether the refusal should fire.
     */
    boolean offerReady;
    Activity activity;
    FieldSetter listener;
    /**
     * Page number kept as text; it is sent to the server as an integer, passed to every listener
     * callback and appended to preference keys.
     */
    String page;
    /**
     * Set by the latest loadBanner or loadIcon call; each target draws into whichever view is
     * stored when its bitmap arrives.
     */
    ImageView bannerView, iconView;
    /**
     * Raw results array text kept by onOffersReceived so parseOffer can re-read it; null until an
     * entry is accepted.
     */
    String offerJson;
    /**
     * Kept in a field because Picasso holds Targets only weakly, so a target held only in a local
     * could be collected before the image arrives. Failures and placeholders are ignored, so a
     * failed banner load produces no callback at all.
     */
    Target bannerCallback = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // A banner is shown only when a listener is set. onOfferShown shows the ad container
            // once the bitmap is in place.
            if (listener != null && bannerView != null && listener != null && bannerView != null){
                bannerView.setImageBitmap(bitmap);
                // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
                bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
                listener.onOfferShown(page);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Same pattern as bannerCallback but only sets the image; no listener callback follows an icon
     * load, yet a listener must still be set for the icon to appear.
     */
    Target iconCallback = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (listener != null && iconView != null){
                iconView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * May be null. Every callback site checks for null before use.
     */
    public void setListener(FieldSetter listener){
        this.listener = listener;
    }

    /**
     * Fetches nothing by itself; fetchOffers has to be called separately. offerReady starts false
     * so parseOffer cannot build an Offer before an entry has been accepted.
     */
    public OfferManager2(Activity activity, String page){
        this.activity = activity;
        // Default preferences are app-wide, so values stored under these keys by any component of
        // the app are read here.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        offerReady = false;
        this.page = page;
    }

    /**
     * The view is stored before the request so iconCallback can find it. Any exception thrown
     * while starting the request is printed and swallowed, and the view stays unchanged.
     */
    public void loadIcon(String url, ImageView iv){
        try {
            iconView = iv;
            Picasso.with(activity).load(url).into(iconCallback);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadIcon, but the banner target also reports onOfferShown once the bitmap is
     * set.
     */
    public void loadBanner(String url, ImageView iv){
        try{
            bannerView = iv;
           Picasso.with(activity).load(url).into(bannerCallback);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts rows in the local offer table matching both package and source, opening and closing
     * its own helper on every call. Returns -1 when opening or querying fails, so a caller
     * comparing the result with 0 treats a failure as already saved.
     */
    public int countOffers(String offerId, String publisher){
        int c;
        try {
            OfferDatabase setupDb = new OfferDatabase(activity);
            SQLiteDatabase db = setupDb.getReadableDatabase();

            Cursor c_ = db.rawQuery("select count(*) from offer where package = ? and source = ?", new String[]{offerId, publisher});
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            c_.moveToFirst();
            c = c_.getInt(0);
            c_.close();

            db.close();
            setupDb.close();
        }catch (Exception e){
            e.printStackTrace();
            c = -1;
        }

        return c;
    }

    /**
     * Inserts one row per call with no duplicate check of its own; bindButton calls countOffers
     * first so each package and source pair is stored once. A constraint error makes insert return
     * -1 rather than throw, so it goes unreported.
     */
    public void saveOffer(String offerId, String publisher){
        OfferDatabase setupDb = null;
        try {
            setupDb = new OfferDatabase(this.activity);
            SQLiteDatabase db = setupDb.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("package", offerId);
            values.put("source", publisher);

            db.insert("offer", null, values);

            db.close();
            setupDb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces any click listener already on b. The handler runs on the UI thread and does its
     * database work there, while the network log is moved to ClickLogTask.
     */
    public void bindButton(Button b){
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offer != null){

                    try {
                        // The source is always the literal "offers", so at most one row per
                        // package is added from here. A count of -1 from a failed read skips the
                        // save.
                        if (countOffers(offer.packageName, "offers") == 0){
                            try {
                                saveOffer(offer.packageName, "offers");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    try {
                        // onOfferShown is reported again on every click, in addition to the report
                        // from the banner load.
                        if (listener != null)
                            listener.onOfferShown(page);

                        // The offer type is passed as text because the task takes strings;
                        // sendClickLog parses it back to an int.
                        new ClickLogTask().execute(new String[]{offer.packageName, offer.offerType + ""});

                        // ACTION_VIEW lets the system choose a handler for the tracking URL. A URL
                        // no activity can handle throws, which the catch absorbs after the log
                        // task has already started.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.trackingUrl)));
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }else{
                    // Without an accepted offer a click only reports onNoOffer; nothing is saved,
                    // logged or opened.
                    if (listener != null) {
                        listener.onNoOffer(page);
                    }
                }
            }
        });
    }

    /**
     * Raw AsyncTask used only to move sendClickLog off the UI thread; runClickLog returns null and
     * no onPostExecute is defined.
     */
    private class ClickLogTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives the String[] itself as its varargs array, so the cast back to
            // String[] succeeds. Index 0 holds the package and index 1 the offer type text.
            return runClickLog((String[]) params);
        }

        protected Void runClickLog(String... packageName){
            sendClickLog(packageName[0], packageName[1]);
            return null;
        }
    }

    /**
     * Posts one JSON click record and reads the response only to finish the exchange, discarding
     * the body. Every failure is printed and dropped, including HTTP error codes that make
     * getInputStream throw, so a click is logged at most once.
     */
    void sendClickLog(String offer, String offerType1){

        HttpsURLConnection connection = null;
        InputStream is = null;

        try{
            JSONObject jsonObject = new JSONObject();
            // Without a stored ad id the literal "NA" is sent in its place.
            jsonObject.put("adid", prefs.getString("adId", "NA"));
            jsonObject.put("packagename", offer);
            jsonObject.put("source", activity.getPackageName());
            try{
                // A non-numeric type text leaves realoffertype out of the body instead of aborting
                // the log.
                jsonObject.put("realoffertype", Integer.parseInt(offerType1));
            }catch (Exception e){
                e.printStackTrace();
            }
            URL url = new URL("https://offers.example/parse/classes/alladclick");

            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Same application id header as fetchOffers and verifyPostback; "NA" is sent when none
            // is stored.
            connection.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
            connection.setRequestProperty("Content-Type", "application/json");

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The JSON goes out as UTF-8.
            wr.write(jsonObject.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            connection.connect();
            // Blocks until the server replies.
            connection.getResponseCode();
            is = connection.getInputStream();
            readStream(is);

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (connection != null)
                try{
                    connection.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
    }

    /**
     * fetch downloads into Picasso's cache with no target, so a later load of the same URL can be
     * served without waiting on the network.
     */
    private void prefetchImage(String url){
        try{
            Picasso.with(activity)
                    .load(url)
                    .fetch();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear scan for the value 20 that stops at the first match; for example [18, 20] gives true,
     * while [18, 19] and an empty array give false. An element that cannot be read as an int
     * throws, and since a match would already have ended the loop, the result is then false.
     */
    private boolean isSupported(JSONArray a){
        boolean isSupported = false;
        try{
            for (int j = 0; j < a.length(); j++){
                if (a.getInt(j) == 20) {
                    isSupported = true;
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isSupported;
    }

    // True when no postback is recorded for this ad id and package (or no ad id is known);
    // false when one is recorded or the lookup fails.
    public boolean verifyPostback(String offer, String imageUrl){
        HttpsURLConnection connection = null;
        InputStream is = null;


        try{
            // The image is prefetched before the lookup, so it ends up cached even when the offer
            // is then refused.
            if (imageUrl != null)
                prefetchImage(imageUrl);

            String queryUrl = "https://offers.example/parse/classes/postback?where=";
            JSONObject jsonObject = new JSONObject();

            String appId = prefs.getString("adId", "NA");

            // Returns before any network call; the finally block still runs, but the stream and
            // connection are both null.
            if (appId.equals("NA")){
                return true;
            }

            jsonObject.put("adid", appId);
            jsonObject.put("packagename", offer);
            jsonObject.put("offertype", 0);

            // The whole JSON object is URL-encoded into the where parameter; for example
            // {"offertype":0} becomes %7B%22offertype%22%3A0%7D.
            queryUrl+= URLEncoder.encode(jsonObject.toString(), "UTF-8");

            URL feedUrl = new URL(queryUrl);

            connection = (HttpsURLConnection) feedUrl.openConnection();

            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
            if (connection == null){
                return false;
            }
            is = connection.getInputStream();
            // The response should be an object whose results array lists the postback records
            // matching the where clause.
            String input = readStream(is);
            try{
                JSONObject jsonObject1 = new JSONObject(input);
                JSONArray array = new JSONArray(jsonObject1.getJSONArray("results").toString());
                if (array != null && array.length() > 0){

                    try {
                        // When the offer is this app's own package and exactly one record matches,
                        // that record's objectId is stored under "objectId".
                        if (offer.equalsIgnoreCase(activity.getPackageName()) && array != null && array.length() == 1) {
                            prefs.edit().putString("objectId", array.getJSONObject(0).getString("objectId")).commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Any matching record means a postback already exists, so the offer is
                    // refused.
                    return false;
                }else{
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                // A malformed response or a missing results key also refuses the offer.
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if (is != null)
                try{
                    is.close();
                }catch (IOException e){
                    e.printStackTrace();
                }

            if (connection != null)
                try{
                    connection.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
        }

        // Reached after the outer catch has handled an exception such as a failed connection, so
        // network errors refuse the offer.
        return false;
    }

    /**
     * Prefers the SIM country, then the network country on non-CDMA phones, accepting only
     * two-letter values. It lowercases them with Locale.US so comparisons do not depend on the
     * device locale, so a SIM reporting "IN" yields "in". Returns null when neither value is
     * usable or the lookup throws.
     */
    private String getCountryCode(Context context) {

        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode=tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2)
                return countryCode.toLowerCase(Locale.US);
            // On CDMA phones only the SIM value is consulted.
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2)
                    return countryCode.toLowerCase(Locale.US);
            }
        }catch (Exception e) {
        }
        return null;
    }

    /**
     * Receives the whole results array as a string, holding one or two entries. Success sets
     * offerReady and offerJson and parses the offer when a listener exists. It then posts
     * onOfferAvailable to the UI thread, since this runs on the fetching thread. Rejection calls
     * onNoOffer and onOfferTaken. Any other size, null or a parse error calls onNoOffer only.
     */
    private void onOffersReceived(String offerJson) {

        try{

            if (offerJson != null){
                JSONArray results = new JSONArray(offerJson);
                if (results.length() == 1){
                    // One entry is accepted on the postback check alone; allowglobal, offertype
                    // and country are left to parseOffer, which may still report onNoOffer
                    // afterwards.
                    if (verifyPostback(results.getJSONObject(0).getString("packagename"), results.getJSONObject(0).getString("imageurl"))){
                        offerReady = true;
                        this.offerJson = offerJson;
                        // parseOffer runs here on the fetching thread before onOfferAvailable is
                        // posted, so offer is already set when the UI callback runs.
                        if (listener != null)
                            parseOffer();
                        final Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                if (listener != null)
                                    listener.onOfferAvailable(page);
                            }
                        };
                        activity.runOnUiThread(r);
                    }else{
                        // A refusal means either a postback already exists or the lookup failed;
                        // both are reported as taken.
                        offerReady = false;

                        if (listener != null){
                            listener.onNoOffer(page);
                            listener.onOfferTaken(page);
                        }

                    }
                }else if (results.length() == 2){
                    // With two entries, devices whose country code is "in" look at the entries
                    // with allowglobal false, and all others at the ones with allowglobal true.
                    // Both cases also require offertype 6. Each qualifying element is reported; a
                    // refusal is reported once, after the last element, when none qualified.
                    if (getCountryCode(activity) != null && getCountryCode(activity).equalsIgnoreCase("in")){
                        // Because && short-circuits, verifyPostback runs only for an element whose
                        // flags already qualify, so the other element causes no network request.
                        for (int i = 0; i < results.length(); i++){
                            if (!results.getJSONObject(i).getBoolean("allowglobal") && results.getJSONObject(i).getInt("offertype") == 6
                                    && verifyPostback(results.getJSONObject(i).getString("packagename"), results.getJSONObject(i).getString("imageurl"))){
                                offerReady = true;
                                this.offerJson = offerJson;
                                if (listener != null)
                                    parseOffer();
                                final Runnable r = new Runnable()
                                {
                                    public void run()
                                    {
                                        if (listener != null)
                                            listener.onOfferAvailable(page);
                                    }
                                };
                                activity.runOnUiThread(r);
                            }else if (i == results.length() - 1 && !offerReady){
                                offerReady = false;

                                if (listener != null){
                                    listener.onNoOffer(page);
                                    listener.onOfferTaken(page);
                                }
                            }
                        }
                    }else{
                        // A null country code also lands in this branch, so a device with neither
                        // a SIM nor a network country is treated like any country other than "in".
                        for (int i = 0; i < results.length(); i++){
                            if (results.getJSONObject(i).getBoolean("allowglobal") && results.getJSONObject(i).getInt("offertype") == 6
                                    && verifyPostback(results.getJSONObject(i).getString("packagename"), results.getJSONObject(i).getString("imageurl"))){
                                offerReady = true;
                                this.offerJson = offerJson;
                                if (listener != null)
                                    parseOffer();
                                final Runnable r = new Runnable()
                                {
                                    public void run()
                                    {
                                        if (listener != null)
                                            listener.onOfferAvailable(page);
                                    }
                                };
                                activity.runOnUiThread(r);
                            }else if (i == results.length() - 1 && !offerReady){
                                offerReady = false;

                                if (listener != null){
                                    listener.onNoOffer(page);
                                    listener.onOfferTaken(page);
                                }
                            }
                        }
                    }
                }else{

                    offerReady = false;

                    if (listener != null){
                        listener.onNoOffer(page);
                    }
                }
            }else{

                offerReady = false;

                if (listener != null){
                    listener.onNoOffer(page);
                }
            }
        }catch (Exception e){
            e.printStackTrace();

            // If element 0 was already accepted and element 1 lacks a field, the posted
            // onOfferAvailable still runs, but offerReady is reset to false and onNoOffer is also
            // reported.
            offerReady = false;

            if (listener != null){
                listener.onNoOffer(page);
            }
        }


    }

    /**
     * Rebuilds an Offer from offerJson using the same country and allowglobal rules as
     * onOffersReceived. The package, name and type are saved under keys suffixed with the page.
     * For page "3" the keys are "packageElementN3", "offerNameN3" and "offerTypeN3". A missing
     * JSON field throws and ends in onNoOffer.
     */
    private void parseOffer(){
        try{
            if (offerJson != null){
                JSONArray results = new JSONArray(offerJson);
                if (results.length() == 1){

                    // fetchOffers already asks the server for offertype 6; this repeats that test
                    // on the single returned entry.
                    if (results.getJSONObject(0).getInt("offertype") == 6 && offerReady){
                        // A global entry is used on any device; a non-global one only where the
                        // country code is "in".
                        if (results.getJSONObject(0).getBoolean("allowglobal")){
                            Offer offer1 = new Offer();
                            // The new Offer is assigned before its fields are filled, so a missing
                            // field leaves a partly filled Offer in place while onNoOffer is
                            // reported.
                            this.offer = offer1;
                            offer1.allowGlobal = results.getJSONObject(0).getBoolean("allowglobal");
                            offer1.autoLaunch = results.getJSONObject(0).getBoolean("autolaunch");
                            offer1.loadButton = results.getJSONObject(0).getString("loadb");
                            offer1.lockType = results.getJSONObject(0).getInt("lock");
                            offer1.description = results.getJSONObject(0).getString("offerdesc");
                            offer1.imageUrl = results.getJSONObject(0).getString("imageurl");
                            offer1.offerName = results.getJSONObject(0).getString("offername");
                            offer1.offerType = results.getJSONObject(0).getInt("offertype");
                            offer1.packageName = results.getJSONObject(0).getString("packagename");
                            offer1.trackingUrl = results.getJSONObject(0).getString("trackingurl");
                            offer1.proImageUrl = results.getJSONObject(0).getString("proimageurl");
                            // colors holds a JSON object encoded as a string, so it is parsed a
                            // second time to read butttext.
                            offer1.buttonText = new JSONObject(results.getJSONObject(0).getString("colors")).getString("butttext");

                            // Each commit is a separate synchronous write to disk.
                            prefs.edit().putString("packageElementN"+page, this.offer.packageName).commit();
                            prefs.edit().putString("offerNameN"+page, this.offer.offerName).commit();
                            prefs.edit().putString("offerTypeN"+page, this.offer.offerType+"").commit();
                        }else{
                            if (getCountryCode(activity) != null && getCountryCode(activity).equalsIgnoreCase("in")){
                                Offer offer1 = new Offer();
                                this.offer = offer1;
                                offer1.allowGlobal = results.getJSONObject(0).getBoolean("allowglobal");
                                offer1.autoLaunch = results.getJSONObject(0).getBoolean("autolaunch");
                                offer1.loadButton = results.getJSONObject(0).getString("loadb");
                                offer1.lockType = results.getJSONObject(0).getInt("lock");
                                offer1.description = results.getJSONObject(0).getString("offerdesc");
                                offer1.imageUrl = results.getJSONObject(0).getString("imageurl");
                                offer1.offerName = results.getJSONObject(0).getString("offername");
                                offer1.offerType = results.getJSONObject(0).getInt("offertype");
                                offer1.packageName = results.getJSONObject(0).getString("packagename");
                                offer1.trackingUrl = results.getJSONObject(0).getString("trackingurl");
                                offer1.proImageUrl = results.getJSONObject(0).getString("proimageurl");
                                offer1.buttonText = new JSONObject(results.getJSONObject(0).getString("colors")).getString("butttext");

                                prefs.edit().putString("packageElementN"+page, offer1.packageName).commit();
                                prefs.edit().putString("offerNameN"+page, offer1.offerName).commit();
                                prefs.edit().putString("offerTypeN"+page, offer1.offerType+"").commit();
                            }else{
                                // Outside "in", or with no country code, a non-global single entry
                                // yields no Offer.
                                if (listener != null){
                                    listener.onNoOffer(page);
                                }
                            }
                        }
                    }else{
                        if (listener != null){
                            listener.onNoOffer(page);
                        }
                    }
                }else if (results.length() == 2) {
                    if (getCountryCode(activity) != null && getCountryCode(activity).equalsIgnoreCase("in")){
                        for (int i = 0; i < results.length(); i++){
                            // fetchOffers forwards two entries only when their allowglobal flags
                            // differ, so at most one element passes this test in either branch.
                            // Unlike onOffersReceived, no postback check is made here; offerReady
                            // stands in for it.
                            if (!results.getJSONObject(i).getBoolean("allowglobal") && results.getJSONObject(i).getInt("offertype") == 6 && offerReady){
                                Offer offer1 = new Offer();
                                this.offer = offer1;
                                offer1.allowGlobal = results.getJSONObject(i).getBoolean("allowglobal");
                                offer1.autoLaunch = results.getJSONObject(i).getBoolean("autolaunch");
                                offer1.loadButton = results.getJSONObject(i).getString("loadb");
                                offer1.lockType = results.getJSONObject(i).getInt("lock");
                                offer1.description = results.getJSONObject(i).getString("offerdesc");
                                offer1.imageUrl = results.getJSONObject(i).getString("imageurl");
                                offer1.offerName = results.getJSONObject(i).getString("offername");
                                offer1.offerType = results.getJSONObject(i).getInt("offertype");
                                offer1.packageName = results.getJSONObject(i).getString("packagename");
                                offer1.trackingUrl = results.getJSONObject(i).getString("trackingurl");
                                offer1.proImageUrl = results.getJSONObject(i).getString("proimageurl");
                                offer1.buttonText = new JSONObject(results.getJSONObject(i).getString("colors")).getString("butttext");

                                prefs.edit().putString("packageElementN"+page, offer1.packageName).commit();
                                prefs.edit().putString("offerNameN"+page, offer1.offerName).commit();
                                prefs.edit().putString("offerTypeN"+page, offer1.offerType+"").commit();
                            }else if (i == results.length() - 1 && this.offer == null){
                                if (listener != null){
                                    listener.onNoOffer(page);
                                }
                            }
                        }
                    }else{
                        // Mirror of the branch above, with allowglobal required to be true.
                        for (int i = 0; i < results.length(); i++){
                            if (results.getJSONObject(i).getBoolean("allowglobal") && results.getJSONObject(i).getInt("offertype") == 6 && offerReady){
                                Offer offer1 = new Offer();
                                this.offer = offer1;
                                offer1.allowGlobal = results.getJSONObject(i).getBoolean("allowglobal");
                                offer1.autoLaunch = results.getJSONObject(i).getBoolean("autolaunch");
                                offer1.loadButton = results.getJSONObject(i).getString("loadb");
                                offer1.lockType = results.getJSONObject(i).getInt("lock");
                                offer1.description = results.getJSONObject(i).getString("offerdesc");
                                offer1.imageUrl = results.getJSONObject(i).getString("imageurl");
                                offer1.offerName = results.getJSONObject(i).getString("offername");
                                offer1.offerType = results.getJSONObject(i).getInt("offertype");
                                offer1.packageName = results.getJSONObject(i).getString("packagename");
                                offer1.trackingUrl = results.getJSONObject(i).getString("trackingurl");
                                offer1.proImageUrl = results.getJSONObject(i).getString("proimageurl");
                                offer1.buttonText = new JSONObject(results.getJSONObject(i).getString("colors")).getString("butttext");

                                prefs.edit().putString("packageElementN"+page, offer1.packageName).commit();
                                prefs.edit().putString("offerNameN"+page, offer1.offerName).commit();
                                prefs.edit().putString("offerTypeN"+page, offer1.offerType+"").commit();
                            }else if (i == results.length() - 1 && this.offer == null){
                                if (listener != null){
                                    listener.onNoOffer(page);
                                }
                            }
                        }
                    }
                }else{
                    if (listener != null){
                        listener.onNoOffer(page);
                    }
                }
            }else{
                if (listener != null){
                    listener.onNoOffer(page);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            if (listener != null){
                listener.onNoOffer(page);
            }
        }
    }

    /**
     * Decodes with the platform default charset, UTF-8 on Android, and joins lines without their
     * terminators, so "a\nb" becomes "ab". A read error returns whatever text was read before it.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Requests the offers for this page. The result is passed on only when exactly one entry
     * exists, or two entries where exactly one has allowglobal true. In every case vsupport is
     * checked on the first entry only. All other outcomes end in onNoOffer, mostly preceded by
     * onPageEmpty.
     */
    public void fetchOffers() {
        HttpsURLConnection connection = null;
        InputStream is = null;

        String queryUrl = "https://offers.example/parse/classes/mcloc?where=";

        JSONObject jsonObject;
        try {
            // When the key has never been stored the default is true, so the request is skipped
            // and the page is reported empty.
            if (prefs.getBoolean("isLimitAdTrack", true)){
                if (listener != null) {
                    listener.onPageEmpty(page);
                    listener.onNoOffer(page);
                }
                return;
            }

            jsonObject = new JSONObject();
            // The where clause selects enabled offers of type 6 and version "1.0" for this page.
            jsonObject.put("newenable", true);
            jsonObject.put("version", "1.0");
            jsonObject.put("offertype", 6);
            // page must be numeric. Otherwise parseInt throws and the catch below calls
            // onNoOffer only.
            jsonObject.put("page", Integer.parseInt(page));

            // For page "2" the where object carries "page":2 as a JSON integer and is then
            // URL-encoded in full.
            queryUrl+= URLEncoder.encode(jsonObject.toString(), "UTF-8");

            URL feedUrl = new URL(queryUrl);

            connection = (HttpsURLConnection) feedUrl.openConnection();

            connection.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));

            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            if (connection == null){
                if (listener != null){
                    listener.onNoOffer(page);
                }
                return;
            }
            is = connection.getInputStream();
            String input = readStream(is);
            JSONObject results = new JSONObject(input);

            JSONArray resultsArray = new JSONArray(results.getJSONArray("results").toString());

            // Any size other than one or two, zero included, falls to the final else and counts as
            // an empty page.
            if (resultsArray != null && resultsArray.length() == 1){
                // The whole array text is forwarded rather than the single entry, because
                // onOffersReceived and parseOffer both parse it again as an array.
                String offer = resultsArray.toString();

                if (
                        isSupported(
                        resultsArray.getJSONObject(0).getJSONArray("vsupport")
                        )
                        )

                {
                    onOffersReceived(offer);
                }else{

                    if (listener != null){
                        listener.onPageEmpty(page);
                        listener.onNoOffer(page);
                    }

                }

            }else if (resultsArray != null && resultsArray.length() == 2){

                // Exactly one of the two entries must be global, in either order. If both are
                // global or both non-global, the page is rejected with onNoOffer but without
                // onPageEmpty.
                if (resultsArray.getJSONObject(0).getBoolean("allowglobal") && !resultsArray.getJSONObject(1).getBoolean("allowglobal")){
                    String offer = resultsArray.toString();

                    if (isSupported(
                            resultsArray.getJSONObject(0).getJSONArray("vsupport")
                    )){
                        onOffersReceived(offer);
                    }else {
                        if (listener != null){
                            listener.onPageEmpty(page);
                            listener.onNoOffer(page);
                        }
                    }

                }else if (!resultsArray.getJSONObject(0).getBoolean("allowglobal") && resultsArray.getJSONObject(1).getBoolean("allowglobal")){
                    String offer = resultsArray.toString();

                    if (isSupported(
                            resultsArray.getJSONObject(0).getJSONArray("vsupport")
                    )){
                        onOffersReceived(offer);
                    }else {
                        if (listener != null){
                            listener.onPageEmpty(page);
                            listener.onNoOffer(page);
                        }
                    }
                }else{

                    if (listener != null){
                        listener.onNoOffer(page);
                    }

                }

            }else{

                if (listener != null){
                    listener.onPageEmpty(page);
                    listener.onNoOffer(page);
                }

            }
        } catch (Exception e) {
            // Network errors, a non-numeric page, malformed JSON or a missing key such as vsupport
            // or allowglobal all end here. They report onNoOffer without onPageEmpty, on the
            // calling thread.
            e.printStackTrace();

            if (listener != null){
                listener.onNoOffer(page);
            }
        } finally {
            // Also runs on the early returns; the stream and connection are closed only if they
            // were opened.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (connection != null)
                try{
                    connection.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
    }

    /**
     * Plain field holder filled by parseOffer from one results entry; bindButton reads its
     * packageName, offerType and trackingUrl.
     */
    public class Offer{
        String packageName;
        String description;
        String imageUrl;
        String offerName;
        boolean autoLaunch;
        String loadButton;
        int lockType;
        int offerType;
        String trackingUrl;
        boolean allowGlobal;
        String proImageUrl;
        String buttonText;
    }

}
