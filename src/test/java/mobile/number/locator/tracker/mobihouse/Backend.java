/*
 * Reads and adds rows in the backend's class endpoints, sending ActionbarCus.encodedValue as the
 * application id, the same value ServerClient stores and sends. where and rows wrap every
 * exception in a RuntimeException so they can be called inside assertions, while post passes its
 * checked exception on.
 */
package mobile.number.locator.tracker.mobihouse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads and seeds the backend replacement's rows, with the app's application id. */
final class Backend {

    /**
     * The arguments alternate keys and values: ("adid", id, "packagename", pkg) gives a two-key
     * object. An odd count, or a key that is not a String, throws inside the loop and is wrapped.
     */
    static JSONObject where(Object... keysAndValues) {
        try {
            JSONObject where = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                where.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return where;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JSONArray rows(String className, JSONObject where) {
        try {
            // The filter object is serialized and URL-encoded into the where query parameter.
            HttpsURLConnection connection = open("https://api.example/parse/classes/" + className + "?where="
                    + URLEncoder.encode(where.toString(), "UTF-8"));
            return new JSONObject(read(connection)).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void post(String className, JSONObject row) throws Exception {
        HttpsURLConnection connection = open("https://api.example/parse/classes/" + className);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(row.toString().getBytes("UTF-8"));
        }
        // Reading the response completes the exchange and turns an error status into an exception;
        // the body itself is discarded.
        read(connection);
    }

    private static HttpsURLConnection open(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", ActionbarCus.encodedValue);
        return connection;
    }

    private static String read(HttpsURLConnection connection) throws Exception {
        StringBuilder body = new StringBuilder();
        // The body is decoded as UTF-8 and its lines are joined without separators.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        return body.toString();
    }
}
