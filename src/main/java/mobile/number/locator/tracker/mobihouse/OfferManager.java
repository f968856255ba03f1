/*
 * Fetches a per-page offer list from a remote query endpoint, picks an offer that fits this
 * device, and launches the FullAd screen to display it. The expected order is: construct with a
 * page, call setListener, call fetchOffers, then call showOffer. fetchOffers checks the
 * ad-tracking preference, queries the endpoint, and hands the rows to handleOfferResponse. That
 * method runs a postback lookup per candidate row and, on success, stores the raw JSON in
 * offerJson and sets offerAvailable. showOffer reads offerJson, offerAvailable and alreadyShown,
 * copies the chosen row into an Offer, writes per-page preference keys and starts FullAd. Every
 * outcome is reported through the optional ProfileSetter callbacks, each keyed by page.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferManager {
    Context context;
    /**
     * Page identifier passed to every callback and appended to the preference keys that showOffer
     * writes; fetchOffers also parses it as an integer for the query.
     */
    String page;
    /**
     * Raw JSON array text of the rows that handleOfferResponse accepted. showOffer parses it
     * again, and it stays null until a row passes the postback check.
     */
    String offerJson;
    /**
     * Set by handleOfferResponse and checked by showOffer before it launches anything; it starts
     * false.
     */
    boolean offerAvailable;
    SharedPreferences prefs;
    /**
     * May be null; every callback call in this class is guarded by a null check.
     */
    ProfileSetter listener;
    /**
     * Set only through setAlreadyShown, never by showOffer itself, so the caller must set it to
     * stop an offer being launched again.
     */
    boolean alreadyShown;
    /**
     * Filled only by the single-row global branch of showOffer; the other branches build a local
     * Offer of the same name instead.
     */
    Offer offer;

    /**
     * page is left null here, so fetchOffers fails its parse and reports onNoOffer. showOffer
     * would then write keys ending in "null".
     */
    public OfferManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public OfferManager(Context context, String page) {
        // The default shared preferences hold the values this class reads ("adId", "mcloc_",
        // "isLimitAdTrack") and receive what it writes ("objectId" and the per-page keys).
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Redundant with the field default, but it makes the starting state explicit: no offer is
        // available until handleOfferResponse accepts one.
        offerAvailable = false;
        this.page = page;
    }

    /**
     * Must be called before fetchOffers or showOffer if any callback is wanted; otherwise results
     * are silently dropped.
     */
    public void setListener(ProfileSetter listener) {
        this.listener = listener;
    }

    /**
     * Picasso's fetch() requests the URL into its cache without displaying it, so the URL is hit
     * as a plain image load; any exception from building the request is caught and printed, never
     * rethrown.
     */
    private void sendTracking(String trackingUrl) {

        try {
            Picasso.with(context).load(trackingUrl).fetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the concatenation of OfferDatabase.apiKeyPart and ServerClient.appKey under
     * "request"; commit() writes synchronously on the calling thread.
     */
    static void storeRequest(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("request", OfferDatabase.apiKeyPart + ServerClient.appKey).commit();
    }

    boolean isOfferAvailable() {
        return offerAvailable;
    }

    /**
     * When true, showOffer skips launching and reports onNoOffer instead.
     */
    void setAlreadyShown(boolean alreadyShown) {
        this.alreadyShown = alreadyShown;
    }

    // The offer applies only if its supported versions include 20
    boolean isVersionSupported(JSONArray versions) {
        // A null array throws NullPointerException and a non-numeric entry throws JSONException;
        // both are caught, and the method returns false. For example, [18, 20] returns true at
        // index 1, while [19] returns false.
        try {
            for (int i = 0; i < versions.length(); i++) {
                if (versions.getInt(i) == 20) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the lowercase hex MD5 of s, or null if hashing fails (for example, when s is null).
     */
    static String md5(final String s) {
        String hash = null;
        try {
            // getBytes() uses the platform default charset, so the digest is taken over those
            // bytes.
            byte[] messageDigest = MessageDigest.getInstance("MD5").digest(s.getBytes());

            // Hex string, left-padded with zeros to 32 characters
            for (hash = new BigInteger(1, messageDigest).toString(16); hash.length() < 32; hash = "0" + hash) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }


    /**
     * Returns true when the postback store has no record for this ad id and package, meaning the
     * offer can still be shown. It returns false when a record exists or when any step fails. With
     * no stored ad id it returns true without any request.
     */
    boolean checkPostback(String packageName, String trackingUrl) {
        try {
            if (trackingUrl != null) {
                // Runs before the ad id check, so the tracking request is sent even when the
                // method returns early.
                sendTracking(trackingUrl);
            }
            JSONObject query = new JSONObject();
            String adId = prefs.getString("adId", "NA");
            // "NA" is the default for a missing "adId"; without an ad id no lookup is possible,
            // and the offer is treated as not yet taken.
            if (adId.equals("NA")) {
                return true;
            }
            query.put("adid", adId);
            query.put("packagename", packageName);
            // offertype 0 is sent for every package; the caller's row offertype is not used in
            // this query.
            query.put("offertype", 0);

            // The filter is a JSON object, URL-encoded into the where parameter, so the server
            // matches rows on all three fields.
            final String url = "https://offers-backend.example/parse/classes/postback?where=" + URLEncoder.encode(query.toString(), "UTF-8");
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            // Both timeouts are 60 seconds, so a slow server can block the calling thread for up
            // to a minute per phase.
            con.setReadTimeout(60000);
            con.setConnectTimeout(60000);
            // The application id header comes from the "mcloc_" preference; "NA" is sent if that
            // preference was never stored.
            con.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
            if (con != null) {
                // getInputStream performs the request and throws IOException for HTTP error
                // statuses; the outer catch then returns false.
                InputStream inputStream = con.getInputStream();
                String jsonString = readStream(inputStream);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A missing "results" key throws JSONException; the inner catch swallows it,
                    // and control reaches the final return false.
                    JSONArray json = new JSONArray(jsonObject.getJSONArray("results").toString());
                    if (json != null) {
                        // Any matching row means a postback already exists for this ad id and
                        // package.
                        if (json.length() > 0) {
                            try {
                                // The row's objectId is saved only when the offer's package is
                                // this app's own package and exactly one record matched.
                                if (packageName.equalsIgnoreCase(context.getPackageName())) {
                                    if (json != null && json.length() == 1) {
                                        prefs.edit().putString("objectId", json.getJSONObject(0).getString("objectId")).commit();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return false;
                        } else {
                            // An empty results array is the only path, besides the missing ad id,
                            // that returns true.
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Network errors, parse errors and a null connection all end here, and callers treat false
        // as "offer taken".
        return false;
    }

    /**
     * Returns a lowercase two-letter ISO country code, or null when none can be found or when the
     * telephony lookup throws.
     */
    public String getCountryCode(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String sim = manager.getSimCountryIso();
            // The SIM country is preferred; for example, a SIM reporting "IN" returns "in".
            if (sim != null && sim.length() == 2) {
                return sim.toLowerCase(Locale.US);
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String network = manager.getNetworkCountryIso();
                if (network != null && network.length() == 2) {
                    return network.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Takes the JSON array text that fetchOffers built from the query results and decides whether
     * an offer is available. Each decision is reported through the listener. Rejected offers get
     * onNoOffer followed by onOfferTaken, while malformed or unexpected input gets onNoOffer
     * alone.
     */
    void handleOfferResponse(String result) {
        try {
            if (result != null) {
                final JSONArray response = new JSONArray(result);
                // A single row is checked only against the postback store here; its offertype,
                // allowglobal and the country are checked later by showOffer.
                if (response.length() == 1) {

                    // The row's imageurl is passed as the tracking URL, so checkPostback loads it
                    // through sendTracking before the lookup.
                    if (checkPostback(response.getJSONObject(0).getString("packagename"), response.getJSONObject(0).getString("imageurl"))) {
                        offerAvailable = true;
                        offerJson = result;
                        if (listener != null) {
                            listener.onOfferAvailable(page);
                        }
                    } else {
                        offerAvailable = false;
                        if (listener != null) {
                            listener.onNoOffer(page);
                            // The two calls run in this order: onNoOffer first, then onOfferTaken.
                            listener.onOfferTaken(page);
                        }
                    }
                } else if (response.length() == 2) {
                    // Devices in "in" look for the non-global row, and every other device,
                    // including one with no country code, looks for the global row.
                    if (getCountryCode(context) != null && getCountryCode(context).equalsIgnoreCase("in")) {
                        for (int i = 0; i < response.length(); i++) {
                            // Short-circuit evaluation means checkPostback, with its network
                            // request, runs only for a row that already matches allowglobal and
                            // offertype 5. fetchOffers passes only pairs with exactly one global
                            // row, so at most one row matches here. Example: rows [global,
                            // non-global type 5] with no postback record: i=0 does nothing, and
                            // i=1 sets the offer available.
                            if (!response.getJSONObject(i).getBoolean("allowglobal")
                                    && response.getJSONObject(i).getInt("offertype") == 5 && checkPostback(response.getJSONObject(i).getString("packagename"), response.getJSONObject(i).getString("imageurl"))) {
                                offerAvailable = true;
                                offerJson = result;
                                if (listener != null) {
                                    listener.onOfferAvailable(page);
                                }
                            } else if (i == response.length() - 1 && !offerAvailable) {
                                offerAvailable = false;
                                if (listener != null) {
                                    listener.onNoOffer(page);
                                    listener.onOfferTaken(page);
                                }
                            }
                        }

                    } else {
                        for (int i = 0; i < response.length(); i++) {
                            // Mirror of the loop above for devices outside "in": only the global,
                            // offertype 5 row is checked against the postback store.
                            if (response.getJSONObject(i).getBoolean("allowglobal")
                                    && response.getJSONObject(i).getInt("offertype") == 5 && checkPostback(response.getJSONObject(i).getString("packagename"), response.getJSONObject(i).getString("imageurl"))) {
                                offerAvailable = true;
                                offerJson = result;
                                if (listener != null) {
                                    listener.onOfferAvailable(page);
                                }
                            } else if (i == response.length() - 1 && !offerAvailable) {
                                offerAvailable = false;
                                if (listener != null) {
                                    listener.onNoOffer(page);
                                    listener.onOfferTaken(page);
                                }
                            }
                        }
                    }
                } else {
                    // Zero rows, or more than two, report onNoOffer without onOfferTaken.
                    offerAvailable = false;
                    if (listener != null) {
                        listener.onNoOffer(page);
                    }
                }
            } else {
                offerAvailable = false;
                if (listener != null) {
                    listener.onNoOffer(page);
                }
            }
        } catch (Exception e) {
            // A missing key such as "packagename" or "allowglobal" throws JSONException and lands
            // here, giving onNoOffer alone.
            e.printStackTrace();
            offerAvailable = false;
            if (listener != null) {
                listener.onNoOffer(page);
            }
        }
    }

    /**
     * Launches FullAd only for an offertype 5 row, while offerAvailable is set and alreadyShown is
     * false. Global rows can show on any device; non-global rows show only where the country code
     * is "in". Every other case reports onNoOffer.
     */
    void showOffer() {
        try {
            if (offerJson != null) {
                // Before a successful handleOfferResponse, offerJson is null, and the outer else
                // reports onNoOffer.
                final JSONArray response = new JSONArray(offerJson);
                if (response.length() == 1) {
                    // Only offertype 5 rows can be launched; any other type reports onNoOffer.
                    if (response.getJSONObject(0).getInt("offertype") == 5) {
                        if (offerAvailable) {
                            if (response.getJSONObject(0).getBoolean("allowglobal")) {
                                if (!alreadyShown) {
                                    // This branch fills the instance field, so the Offer stays
                                    // reachable after showOffer returns.
                                    offer = new Offer();
                                    offer.allowGlobal = response.getJSONObject(0).getBoolean("allowglobal");
                                    offer.autoLaunch = response.getJSONObject(0).getBoolean("autolaunch");
                                    offer.loadB = response.getJSONObject(0).getString("loadb");
                                    offer.lock = response.getJSONObject(0).getInt("lock");
                                    offer.offerDesc = response.getJSONObject(0).getString("offerdesc");
                                    offer.imageUrl = response.getJSONObject(0).getString("imageurl");
                                    offer.offerName = response.getJSONObject(0).getString("offername");
                                    offer.offerType = response.getJSONObject(0).getInt("offertype");
                                    offer.packageName = response.getJSONObject(0).getString("packagename");
                                    offer.trackingUrl = response.getJSONObject(0).getString("trackingurl");
                                    // "colors" is read as a string and parsed as its own JSON
                                    // object; any missing color key throws and is reported as
                                    // onNoOffer by the catch.
                                    JSONObject colors = new JSONObject(response.getJSONObject(0).getString("colors"));
                                    offer.mainBackground = colors.getString("mainbackground");
                                    offer.titleBackground = colors.getString("titlebackground");
                                    offer.descBackground = colors.getString("descbackground");
                                    offer.buttonBackground = colors.getString("buttbackground");
                                    offer.buttonTextBackground = colors.getString("butttextbackground");
                                    offer.buttonText = colors.getString("butttext");
                                    // Keys carry the page as a suffix; for example, page "3"
                                    // writes "packageElement3", "offerName3" and "offerType3". The
                                    // offer type is stored as text. Each commit is a separate
                                    // synchronous write.
                                    prefs.edit().putString("packageElement" + page, offer.packageName).commit();
                                    prefs.edit().putString("offerName" + page, offer.offerName).commit();
                                    prefs.edit().putString("offerType" + page, "" + offer.offerType).commit();

                                    // The listener reaches FullAd through a static field, not the
                                    // intent, so the most recent showOffer call on any instance
                                    // decides which listener FullAd holds.
                                    FullAd.callback = listener;
                                    final Intent i = new Intent(context, FullAd.class);
                                    // Only display fields, package, page and type travel as
                                    // extras; allowGlobal, autoLaunch, loadB and lock are parsed
                                    // but not sent.
                                    i.putExtra("imageurl", offer.imageUrl);
                                    i.putExtra("offerName", offer.offerName);
                                    i.putExtra("offerDesc", offer.offerDesc);
                                    i.putExtra("trackingUrl", offer.trackingUrl);
                                    i.putExtra("mainbackground", offer.mainBackground);
                                    i.putExtra("titlebackground", offer.titleBackground);
                                    i.putExtra("descbackground", offer.descBackground);
                                    i.putExtra("buttbackground", offer.buttonBackground);
                                    i.putExtra("butttextbackground", offer.buttonTextBackground);
                                    i.putExtra("butttext", offer.buttonText);
                                    i.putExtra("packageName", offer.packageName);
                                    i.putExtra("page", page);
                                    i.putExtra("offertype", offer.offerType);
                                    // onOfferShown fires right after the launch request, not after
                                    // FullAd has actually appeared.
                                    context.startActivity(i);
                                    if (listener != null) {
                                        listener.onOfferShown(page);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onNoOffer(page);
                                    }
                                }
                            } else if (getCountryCode(context) != null && getCountryCode(context).equalsIgnoreCase("in")) {
                                if (!alreadyShown) {
                                    // This local Offer shadows the field, so the field keeps its
                                    // previous value in this branch.
                                    Offer offer = new Offer();
                                    offer.allowGlobal = response.getJSONObject(0).getBoolean("allowglobal");
                                    offer.autoLaunch = response.getJSONObject(0).getBoolean("autolaunch");
                                    offer.loadB = response.getJSONObject(0).getString("loadb");
                                    offer.lock = response.getJSONObject(0).getInt("lock");
                                    offer.offerDesc = response.getJSONObject(0).getString("offerdesc");
                                    offer.imageUrl = response.getJSONObject(0).getString("imageurl");
                                    offer.offerName = response.getJSONObject(0).getString("offername");
                                    offer.offerType = response.getJSONObject(0).getInt("offertype");
                                    offer.packageName = response.getJSONObject(0).getString("packagename");
                                    offer.trackingUrl = response.getJSONObject(0).getString("trackingurl");
                                    JSONObject colors = new JSONObject(response.getJSONObject(0).getString("colors"));
                                    offer.mainBackground = colors.getString("mainbackground");
                                    offer.titleBackground = colors.getString("titlebackground");
                                    offer.descBackground = colors.getString("descbackground");
                                    offer.buttonBackground = colors.getString("buttbackground");
                                    offer.buttonTextBackground = colors.getString("butttextbackground");
                                    offer.buttonText = colors.getString("butttext");
                                    prefs.edit().putString("packageElement" + page, offer.packageName).commit();
                                    prefs.edit().putString("offerName" + page, offer.offerName).commit();
                                    prefs.edit().putString("offerType" + page, "" + offer.offerType).commit();

                                    FullAd.callback = listener;
                                    final Intent i = new Intent(context, FullAd.class);
                                    i.putExtra("imageurl", offer.imageUrl);
                                    i.putExtra("offerName", offer.offerName);
                                    i.putExtra("offerDesc", offer.offerDesc);
                                    i.putExtra("trackingUrl", offer.trackingUrl);
                                    i.putExtra("mainbackground", offer.mainBackground);
                                    i.putExtra("titlebackground", offer.titleBackground);
                                    i.putExtra("descbackground", offer.descBackground);
                                    i.putExtra("buttbackground", offer.buttonBackground);
                                    i.putExtra("butttextbackground", offer.buttonTextBackground);
                                    i.putExtra("butttext", offer.buttonText);
                                    i.putExtra("packageName", offer.packageName);
                                    i.putExtra("page", page);
                                    i.putExtra("offertype", offer.offerType);
                                    context.startActivity(i);
                                    if (listener != null) {
                                        listener.onOfferShown(page);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onNoOffer(page);
                                    }

                                }
                            } else {
                                if (listener != null) {
                                    listener.onNoOffer(page);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onNoOffer(page);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onNoOffer(page);
                        }
                    }
                } else if (response.length() == 2) {
                    // Every row in the pair is visited and reported, so a launch also brings an
                    // onNoOffer for the other row. Example on an "in" device with rows [global,
                    // non-global type 5]: i=0 reports onNoOffer, and i=1 launches FullAd and
                    // reports onOfferShown.
                    if (getCountryCode(context) != null && getCountryCode(context).equalsIgnoreCase("in")) {
                        for (int i = 0; i < response.length(); i++) {
                            // On "in" devices only the non-global row can be launched; the global
                            // row always reports onNoOffer.
                            if (!response.getJSONObject(i).getBoolean("allowglobal")) {
                                if (response.getJSONObject(i).getInt("offertype") == 5) {
                                    if (offerAvailable) {
                                        // If alreadyShown is true, the matching row reports
                                        // onNoOffer like the rejected row, so the pair yields two
                                        // onNoOffer calls.
                                        if (!alreadyShown) {
                                            Offer offer = new Offer();
                                            offer.allowGlobal = response.getJSONObject(i).getBoolean("allowglobal");
                                            offer.autoLaunch = response.getJSONObject(i).getBoolean("autolaunch");
                                            offer.loadB = response.getJSONObject(i).getString("loadb");
                                            offer.lock = response.getJSONObject(i).getInt("lock");
                                            offer.offerDesc = response.getJSONObject(i).getString("offerdesc");
                                            offer.imageUrl = response.getJSONObject(i).getString("imageurl");
                                            offer.offerName = response.getJSONObject(i).getString("offername");
                                            offer.offerType = response.getJSONObject(i).getInt("offertype");
                                            offer.packageName = response.getJSONObject(i).getString("packagename");
                                            offer.trackingUrl = response.getJSONObject(i).getString("trackingurl");
                                            // Same colors parsing as the single-row case; a
                                            // malformed value aborts the loop through the
                                            // JSONException catch, and later rows are not visited.
                                            JSONObject colors = new JSONObject(response.getJSONObject(i).getString("colors"));
                                            offer.mainBackground = colors.getString("mainbackground");
                                            offer.titleBackground = colors.getString("titlebackground");
                                            offer.descBackground = colors.getString("descbackground");
                                            offer.buttonBackground = colors.getString("buttbackground");
                                            offer.buttonTextBackground = colors.getString("butttextbackground");
                                            offer.buttonText = colors.getString("butttext");
                                            prefs.edit().putString("packageElement" + page, offer.packageName).commit();
                                            prefs.edit().putString("offerName" + page, offer.offerName).commit();
                                            prefs.edit().putString("offerType" + page, "" + offer.offerType).commit();

                                            // As in the single-row path, the listener is handed to
                                            // FullAd through its static field before the launch.
                                            FullAd.callback = listener;
                                            final Intent l = new Intent(context, FullAd.class);
                                            l.putExtra("imageurl", offer.imageUrl);
                                            l.putExtra("offerName", offer.offerName);
                                            l.putExtra("offerDesc", offer.offerDesc);
                                            l.putExtra("trackingUrl", offer.trackingUrl);
                                            l.putExtra("mainbackground", offer.mainBackground);
                                            l.putExtra("titlebackground", offer.titleBackground);
                                            l.putExtra("descbackground", offer.descBackground);
                                            l.putExtra("buttbackground", offer.buttonBackground);
                                            l.putExtra("butttextbackground", offer.buttonTextBackground);
                                            l.putExtra("butttext", offer.buttonText);
                                            l.putExtra("packageName", offer.packageName);
                                            l.putExtra("page", page);
                                            l.putExtra("offertype", offer.offerType);
                                            context.startActivity(l);
                                            if (listener != null) {
                                                listener.onOfferShown(page);
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.onNoOffer(page);
                                            }

                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onNoOffer(page);
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onNoOffer(page);
                                    }
                                }

                            } else {
                                if (listener != null) {
                                    listener.onNoOffer(page);
                                }
                            }
                        }
                    } else {
                        // Devices outside "in", or with no detectable country, can launch only the
                        // global row of the pair.
                        for (int i = 0; i < response.length(); i++) {
                            if (response.getJSONObject(i).getBoolean("allowglobal")) {
                                if (response.getJSONObject(i).getInt("offertype") == 5) {
                                    // offerAvailable was set by handleOfferResponse only when this
                                    // same global row passed the postback check.
                                    if (offerAvailable) {
                                        if (!alreadyShown) {
                                            Offer offer = new Offer();
                                            offer.allowGlobal = response.getJSONObject(i).getBoolean("allowglobal");
                                            offer.autoLaunch = response.getJSONObject(i).getBoolean("autolaunch");
                                            offer.loadB = response.getJSONObject(i).getString("loadb");
                                            offer.lock = response.getJSONObject(i).getInt("lock");
                                            offer.offerDesc = response.getJSONObject(i).getString("offerdesc");
                                            offer.imageUrl = response.getJSONObject(i).getString("imageurl");
                                            offer.offerName = response.getJSONObject(i).getString("offername");
                                            offer.offerType = response.getJSONObject(i).getInt("offertype");
                                            offer.packageName = response.getJSONObject(i).getString("packagename");
                                            offer.trackingUrl = response.getJSONObject(i).getString("trackingurl");
                                            JSONObject colors = new JSONObject(response.getJSONObject(i).getString("colors"));
                                            offer.mainBackground = colors.getString("mainbackground");
                                            offer.titleBackground = colors.getString("titlebackground");
                                            offer.descBackground = colors.getString("descbackground");
                                            offer.buttonBackground = colors.getString("buttbackground");
                                            offer.buttonTextBackground = colors.getString("butttextbackground");
                                            offer.buttonText = colors.getString("butttext");
                                            prefs.edit().putString("packageElement" + page, offer.packageName).commit();
                                            prefs.edit().putString("offerName" + page, offer.offerName).commit();
                                            prefs.edit().putString("offerType" + page, "" + offer.offerType).commit();

                                            FullAd.callback = listener;
                                            final Intent l = new Intent(context, FullAd.class);
                                            l.putExtra("imageurl", offer.imageUrl);
                                            l.putExtra("offerName", offer.offerName);
                                            l.putExtra("offerDesc", offer.offerDesc);
                                            l.putExtra("trackingUrl", offer.trackingUrl);
                                            l.putExtra("mainbackground", offer.mainBackground);
                                            l.putExtra("titlebackground", offer.titleBackground);
                                            l.putExtra("descbackground", offer.descBackground);
                                            l.putExtra("buttbackground", offer.buttonBackground);
                                            l.putExtra("butttextbackground", offer.buttonTextBackground);
                                            l.putExtra("butttext", offer.buttonText);
                                            l.putExtra("packageName", offer.packageName);
                                            l.putExtra("page", page);
                                            l.putExtra("offertype", offer.offerType);
                                            // onOfferShown follows the launch request; the other
                                            // row of the pair still produces its own onNoOffer.
                                            context.startActivity(l);
                                            if (listener != null) {
                                                listener.onOfferShown(page);
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.onNoOffer(page);
                                            }

                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onNoOffer(page);
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onNoOffer(page);
                                    }
                                }

                            } else {
                                if (listener != null) {
                                    listener.onNoOffer(page);
                                }
                            }
                        }

                    }
                } else {
                    if (listener != null) {
                        listener.onNoOffer(page);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onNoOffer(page);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onNoOffer(page);
            }
        }
    }


    /**
     * Joins every line without separators, which is harmless for JSON. An IOException mid-read
     * returns whatever text was read so far, and the reader is always closed.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        String read;

        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Queries the endpoint for this page's offers and passes acceptable rows to
     * handleOfferResponse. It makes blocking network calls, so it cannot run on Android's main
     * thread; if it does, the resulting exception is caught and reported as onNoOffer.
     */
    public void fetchOffers() {
        try {
            // The default is true, so no request is ever made until "isLimitAdTrack" has been
            // stored as false. This path reports both onPageEmpty and onNoOffer.
            if (prefs.getBoolean("isLimitAdTrack", true)) {
                if (listener != null) {
                    listener.onPageEmpty(page);
                    listener.onNoOffer(page);
                }
                return;
            } else {
                JSONObject query = new JSONObject();
                // The where filter asks for enabled rows of version "1.1" with offertype 5 for
                // this page.
                query.put("newenable", true);
                query.put("version", "1.1");
                query.put("offertype", 5);
                // page must hold an integer. A null page, as left by the one-argument constructor,
                // or a non-numeric page throws NumberFormatException. The outer catch turns that
                // into onNoOffer.
                query.put("page", Integer.parseInt(page));

                // The JSON filter is URL-encoded into the where parameter, in the same way as the
                // postback query.
                final String url = "https://offers-backend.example/parse/classes/mcloc?where=" + URLEncoder.encode(query.toString(), "UTF-8");
                URL obj = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                // Sends the same "mcloc_" preference value as the application id header, with "NA"
                // as the fallback.
                con.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
                con.setReadTimeout(60000);
                con.setConnectTimeout(60000);
                // getInputStream sends the request; HTTP error statuses throw IOException and end
                // in the outer catch.
                if (con != null) {
                    InputStream inputStream = con.getInputStream();
                    String jsonString = readStream(inputStream);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The "results" array is copied by serializing and reparsing it, so a missing
                    // key throws JSONException and reports onNoOffer.
                    JSONArray json = new JSONArray(jsonObject.getJSONArray("results").toString());
                    // Only one or two rows are acted on. Zero or three or more rows report
                    // onPageEmpty and onNoOffer.
                    if (json != null && json.length() == 1) {
                        // The whole array is passed on as text, and handleOfferResponse and
                        // showOffer each parse it again.
                        final String result = json.toString();
                        // A missing "vsupport" array throws JSONException and reports only
                        // onNoOffer, while an array without 20 reports both onPageEmpty and
                        // onNoOffer.
                        if (!isVersionSupported(json.getJSONObject(0).getJSONArray("vsupport"))) {
                            if (listener != null) {
                                listener.onPageEmpty(page);
                                listener.onNoOffer(page);
                            }
                        } else {
                            handleOfferResponse(result);
                        }
                    } else if (json != null && json.length() == 2) {
                        // A pair is accepted only when exactly one row has allowglobal set, in
                        // either order. Two global rows, or two non-global rows, fall through to
                        // onNoOffer alone.
                        if (json.getJSONObject(0).getBoolean("allowglobal") && !json.getJSONObject(1).getBoolean("allowglobal")) {
                            final String result = json.toString();
                            // For a pair, only row 0's "vsupport" is checked; row 1's supported
                            // versions are not examined.
                            if (!isVersionSupported(json.getJSONObject(0).getJSONArray("vsupport"))) {
                                if (listener != null) {
                                    listener.onPageEmpty(page);
                                    listener.onNoOffer(page);
                                }
                            } else {
                                handleOfferResponse(result);
                            }
                        } else if (!json.getJSONObject(0).getBoolean("allowglobal") && json.getJSONObject(1).getBoolean("allowglobal")) {
                            final String result = json.toString();
                            // Same row-0-only version check for the reversed order, where the
                            // global row comes second.
                            if (!isVersionSupported(json.getJSONObject(0).getJSONArray("vsupport"))) {
                                if (listener != null) {
                                    listener.onPageEmpty(page);
                                    listener.onNoOffer(page);
                                }
                            } else {
                                handleOfferResponse(result);
                            }
                        } else {
                            // A rejected pair reports onNoOffer without onPageEmpty, unlike the
                            // row-count and version rejections.
                            if (listener != null) {
                                listener.onNoOffer(page);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onPageEmpty(page);
                            listener.onNoOffer(page);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onNoOffer(page);
                    }
                }
            }
        } catch (Exception e) {
            // Network failures, timeouts, parse errors and a bad page value all end here with
            // onNoOffer alone.
            e.printStackTrace();
            if (listener != null) {
                listener.onNoOffer(page);
            }
        }
    }

    /**
     * Plain holder for one offer row and its colors, filled field by field in showOffer. It has no
     * behaviour of its own, and as an inner class it holds a reference to its OfferManager.
     */
    class Offer {
        boolean allowGlobal;
        boolean autoLaunch;
        String offerName;
        String loadB;
        int lock;
        String offerDesc;
        String imageUrl;
        int offerType;
        String packageName;
        String trackingUrl;
        String mainBackground;
        String titleBackground;
        String descBackground;
        String buttonBackground;
        String buttonTextBackground;
        String buttonText;

    }

}
