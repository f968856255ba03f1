/*
 * A started service that syncs this install's advertising id and referrer with a remote postback
 * store. onStartCommand loads the default preferences and runs AdSyncTask off the main thread. The
 * task sets "adId" the same way the consent screen does and, if an id is then stored, calls
 * checkReferrer. checkReferrer queries for the entry matching this install, and when exactly one
 * entry has referrer "NA", postReferrer updates it with the stored "referrer" preference. The
 * service stops itself once the task finishes.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferrerInstallService extends Service {
    /**
     * Assigned in onStartCommand. The task, checkReferrer and postReferrer all read it, so they
     * cannot run before that method.
     */
    SharedPreferences preferences;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service, so it is used only as a
        // started service.
        return null;
    }

    /**
     * Concatenates all lines with no separators, because readLine strips line endings. On an I/O
     * error it returns what was read so far. The finally block closes the reader, which also
     * closes the wrapped stream.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    // Updates the stored postback entry with the install referrer
    void postReferrer(String objectId) {
        try {
            JSONObject contentObject = new JSONObject();
            contentObject.put("referrer", preferences.getString("referrer", "NA"));
            // objectId is appended as a path segment, so the PUT targets that single stored entry.
            String url = "https://api.example/parse/classes/postback/" + objectId;
            URL newUrl = new URL(url);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) newUrl.openConnection();
            httpsURLConnection.setReadTimeout(60000);
            httpsURLConnection.setConnectTimeout(60000);
            httpsURLConnection.setRequestMethod("PUT");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            // The application id header comes from the "mcloc_" preference and falls back to "NA"
            // when that preference is unset.
            httpsURLConnection.setRequestProperty("X-Parse-Application-Id", preferences.getString("mcloc_", "NA"));
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            wr.writeBytes(contentObject.toString());
            wr.flush();
            wr.close();
            httpsURLConnection.connect();
            // Reading the response code and then the body completes the request. The body itself
            // is read and discarded.
            httpsURLConnection.getResponseCode();
            readStream(httpsURLConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks up this install's postback entry and sends the referrer if none is stored yet
    void checkReferrer() {
        try {
            // The query matches on all seven fields, including the fixed values for userobject,
            // points and offertype. So only entries created with exactly these values are found.
            JSONObject contentObject = new JSONObject();
            contentObject.put("adid", preferences.getString("adId", "NA"));
            contentObject.put("packagename", getPackageName());
            contentObject.put("offername", "Mobile Caller Location Tracker");
            contentObject.put("userobject", "NA");
            contentObject.put("source", getPackageName());
            contentObject.put("points", 0);
            contentObject.put("offertype", 0);
            // The JSON is URL-encoded into the where parameter. No request method is set, so the
            // connection uses the default GET.
            String Url = "https://api.example/parse/classes/postback?where=" + URLEncoder.encode(contentObject.toString(), "UTF-8");
            URL url = new URL(Url);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("X-Parse-Application-Id", preferences.getString("mcloc_", "NA"));
            if (connection != null) {
                String result = readStream(connection.getInputStream());
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("results").toString());
                    // The update proceeds only when exactly one entry matches. For example, an
                    // empty results array does nothing. A single entry whose referrer is "NA"
                    // triggers postReferrer with that entry's objectId. Several matches are also
                    // ignored.
                    if (jsonArray != null && jsonArray.length() == 1) {
                        JSONObject innerObject = new JSONArray(jsonArray.toString()).getJSONObject(0);
                        // getString throws when the entry has no referrer or objectId field. The
                        // inner catch then logs the error and no update is made.
                        if (innerObject.getString("referrer").equals("NA")) {
                            postReferrer(innerObject.getString("objectId"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ReferrerInstallService.this);
        try {
            // If starting the task throws, the service stops at once. Otherwise onPostExecute
            // stops it.
            new AdSyncTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
            ReferrerInstallService.this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class AdSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ReferrerInstallService.this) == 0) {
                    String adId = AdvertisingIdClient.getAdvertisingIdInfo(ReferrerInstallService.this).getId();
                    boolean isLimitAdTracking = AdvertisingIdClient.getAdvertisingIdInfo(ReferrerInstallService.this).isLimitAdTrackingEnabled();
                    if (adId != null) {
                        preferences.edit().putString("adId", adId).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", isLimitAdTracking).commit();
                        // As on the consent screen, isRandom is set even for a real id, which
                        // keeps the once-only random fallback from ever overwriting it later.
                        preferences.edit().putBoolean("isRandom", true).commit();
                    } else {
                        // Fall back to a random id once when no advertising id is available
                        if (preferences.getBoolean("isRandom", false) || !preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                            //do nothing
                        } else {
                            preferences.edit().putBoolean("isRandom", true).commit();
                            String randomId = UUID.randomUUID().toString();
                            preferences.edit().putString("adId", randomId).commit();
                            preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                        }
                    }
                } else {
                    if (preferences.getBoolean("isRandom", false) || !preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                        //do nothing
                    } else {
                        preferences.edit().putBoolean("isRandom", true).commit();
                        String randomId = UUID.randomUUID().toString();
                        preferences.edit().putString("adId", randomId).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The same once-only UUID fallback is applied when the Play services lookup
                // throws.
                if (preferences.getBoolean("isRandom", false) || !preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                    //do nothing
                } else {
                    preferences.edit().putBoolean("isRandom", true).commit();
                    String randomId = UUID.randomUUID().toString();
                    preferences.edit().putString("adId", randomId).commit();
                    preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                }
            }
            try {
                // checkReferrer runs only when an id is stored, because its query filters on that
                // id.
                if (!preferences.getString("adId", "NA").equals("NA")) {
                    checkReferrer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs after doInBackground returns, so the service stops whatever the
            // outcome of the sync.
            ReferrerInstallService.this.stopSelf();
        }
    }
}
