/*
 * Makes the app's two HTTPS calls: it posts this install's postback row, and it looks up a number
 * series. Both requests send the "mcloc_" preference as the application id header, so
 * storeTrackingKey has to run first or they send "NA". Both calls use 60-second timeouts, catch
 * every exception and disconnect in finally. sendPostback saves the objectId the server returns,
 * while fetchLocation returns the raw body or null.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Talks to the app's backend: this install's own postback and the number lookup. Network calls
 * block, so callers stay off the main thread.
 */
public class ServerClient {
    /** Second part of the "request" preference; this code holds no value for it. */
    static String appKey = "";

    Context context;
    SharedPreferences prefs;

    /**
     * The default shared preferences are the same store that ReferrerReceiver writes "referrer"
     * into and that storeTrackingKey fills.
     */
    public ServerClient(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores the application id every request sends as X-Parse-Application-Id, as it stands.
     */
    static void storeTrackingKey(Context context) {
        // The value is stored exactly as ActionbarCus.encodedValue holds it, and commit blocks
        // until it is written.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mcloc_", ActionbarCus.encodedValue).commit();
    }

    /**
     * Posts this install's postback row and stores the objectId the backend returns.
     */
    void sendPostback(String adId) {
        HttpsURLConnection connection = null;
        try {
            // Only adid and referrer vary from install to install. source and packagename are both
            // this app's package name, and points and offertype are 0.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("source", context.getPackageName());
            jsonObject.put("adid", adId);
            jsonObject.put("userobject", "NA");
            jsonObject.put("packagename", context.getPackageName());
            jsonObject.put("points", 0);
            jsonObject.put("offertype", 0);
            jsonObject.put("offername", "Mobile Caller Location Tracker");
            // This stays "NA" when no referrer broadcast was ever received.
            jsonObject.put("referrer", prefs.getString("referrer", "NA"));
            connection = (HttpsURLConnection) new URL("https://api.example/parse/classes/postback").openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
            connection.setRequestProperty("Content-Type", "application/json");
            // writeBytes keeps only the low eight bits of each char, and the fixed values in this
            // body are plain ASCII.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(jsonObject.toString());
            outputStream.flush();
            outputStream.close();
            // getInputStream throws on an error status, so objectId is stored only after a
            // successful reply. getString throws if the key is missing, and the old stored value
            // is then left in place.
            JSONObject result = new JSONObject(readStream(connection.getInputStream()));
            prefs.edit().putString("objectId", result.getString("objectId")).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Looks up a number series such as "9876_91". Returns the response body, or null on failure.
     */
    String fetchLocation(String adId, String number) {
        HttpsURLConnection connection = null;
        try {
            // Both values are URL-encoded as UTF-8, and an underscore is left as it is, so
            // "9876_91" goes out unchanged. No method is set, so the request is a GET.
            String url = "https://api.example/locate?adid=" + URLEncoder.encode(adId, "UTF-8")
                    + "&number=" + URLEncoder.encode(number, "UTF-8");
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("X-Parse-Application-Id", prefs.getString("mcloc_", "NA"));
            return readStream(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an error status, returns null, so callers must check for null
            // before parsing.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The lines are joined without separators, so a JSON body spread over several lines still
     * parses as one string.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
