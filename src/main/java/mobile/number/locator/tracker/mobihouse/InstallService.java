/*
 * Sends a JSON install report over HTTPS for each start command that carries a package name and an
 * offer name, then stops. onStartCommand reads the intent extras, loads the default shared
 * preferences into a field and hands the three strings to a PostbackTask. The task's
 * doInBackground calls postBack off the main thread, and its onPostExecute releases that start id.
 * postBack builds the request from the extras and the stored "adId", "objectId" and "mcloc_"
 * preferences, so preferences must be assigned before any task runs.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Started service that sends one install postback per start command, then stops itself once the
 * latest command's background task finishes. Binding is not supported.
 */
public class InstallService extends Service {

    /**
     * Assigned in onStartCommand before the PostbackTask is created, so postBack always sees it
     * set when started through a valid command.
     */
    SharedPreferences preferences;
    String packageName;
    String offerName;
    String offerType;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Joins every line of the stream without line breaks, so a body "a\nb" yields "ab". On a read
     * error it logs and returns what was read so far. Closing the reader also closes the wrapped
     * stream.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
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

    /**
     * Holds its own start id so that, after its postback, stopSelf(startId) ends the service only
     * if no newer start command has arrived since.
     */
    class PostbackTask extends AsyncTask<String, Void, Void> {
        int startId;

        PostbackTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(String... fields) {
            try {
                // fields must hold at least two entries; a null offerType is tolerated because
                // postBack catches the parseInt failure.
                postBack(fields[0], fields[1], fields[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            stopService(v);
        }

        protected void stopService(Void v) {
            super.onPostExecute(v);
            stopSelf(startId);
        }
    }

    // Reports the installed offer to the backend as a JSON postback
    void postBack(String packageName, String offerName, String offerType) {
        InputStream is = null;
        HttpsURLConnection conn = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("source", getPackageName());
            // Missing preferences fall back to "NA" instead of failing the request.
            obj.put("adid", preferences.getString("adId", "NA"));
            obj.put("userobject", preferences.getString("objectId", "NA"));
            obj.put("packagename", packageName);
            // points and offertype are always sent as 0; only realoffertype carries the offerType
            // extra.
            obj.put("points", 0);
            obj.put("offertype", 0);
            obj.put("offername", offerName);
            // A null or non-numeric offerType, e.g. "abc", makes parseInt throw; realoffertype is
            // then left out and the request still goes out.
            try {
                obj.put("realoffertype", Integer.parseInt(offerType));
            } catch (Exception e) {
                e.printStackTrace();
            }
            URL url = new URL("https://postback.example/parse/classes/postback");
            conn = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 120 000 ms, two minutes each, which bounds how long the background
            // thread can block on a stalled server.
            conn.setReadTimeout(120 * 1000);
            conn.setConnectTimeout(120 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("X-Parse-Application-Id", preferences.getString("mcloc_", "NA"));
            conn.setRequestProperty("Content-Type", "application/json");
            // getOutputStream already opens the connection, so the later connect() call is
            // ignored.
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(obj.toString().getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            conn.connect();
            // The response code and body are read only to complete the exchange; their values are
            // discarded.
            conn.getResponseCode();
            is = conn.getInputStream();
            readStream(is);
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, stops the
            // service through stopSelf() without a start id; the task's stopSelf(startId) still
            // runs afterwards.
            stopSelf();
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a sticky service, or one missing
        // either required extra stops the service without a postback; offerType is optional.
        if (intent == null || !intent.hasExtra("packageName") || !intent.hasExtra("offerName")) {
            stopSelf();
        } else {
            try {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                packageName = intent.getStringExtra("packageName");
                offerName = intent.getStringExtra("offerName");
                offerType = intent.getStringExtra("offerType");
                // execute() queues the task on AsyncTask's shared serial executor, so postbacks
                // from repeated starts run one at a time in arrival order.
                new PostbackTask(startId).execute(packageName, offerName, offerType);
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
