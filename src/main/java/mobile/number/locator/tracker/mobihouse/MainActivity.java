/*
 * Launch screen that checks for a network, then either sends the user to PrivacyPolicy or prepares
 * identifiers before opening Main2Activity. With no connected network it only shows a toast and
 * stays here. When the "verified" preference is set, AdIdLoadTask stores an advertising or random
 * ID under "adId" and may send a first postback while "objectId" is unset, then opens
 * Main2Activity. Otherwise PrivacyPolicy opens after 2000 ms. ServerClient.storeTrackingKey runs
 * before either branch.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!hasNetworkConnection(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "Please Check Your Network Connection", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // A failure to store the tracking key is only logged and does not stop the launch
                // flow.
                ServerClient.storeTrackingKey(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (preferences.getBoolean("verified", false)) {
                new AdIdLoadTask().execute();
            } else {
                // The Handler is created on the main thread, so the runnable starts PrivacyPolicy
                // there after 2000 ms and finishes this activity so back does not return to it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
            }
        }
    }

    private class AdIdLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null, which opens the next screen at once, unless "objectId" is already
            // stored; then it becomes "", which adds a 1500 ms delay.
            String status = null;
            try {
                int codeStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
                // 0 means Google Play services are available
                if (codeStatus == 0) {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, which is
                    // why the lookup happens in doInBackground.
                    String adIdNumber = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this).getId();
                    boolean isLimitAdTrack = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this).isLimitAdTrackingEnabled();
                    if (adIdNumber != null) {
                        // isRandom is set to true with a real ID too, which keeps the random
                        // fallbacks below from overwriting a stored ID.
                        preferences.edit().putString("adId", adIdNumber).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", isLimitAdTrack).commit();
                        preferences.edit().putBoolean("isRandom", true).commit();
                    } else {
                        // A random UUID is generated only on a run that finds neither a real ID
                        // nor an earlier random one. Later runs keep that UUID; for example, two
                        // launches without an advertising ID yield the same adId.
                        if (!preferences.getBoolean("isRandom", false) && preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                            preferences.edit().putBoolean("isRandom", true).commit();
                            String s = UUID.randomUUID().toString();
                            preferences.edit().putString("adId", s).commit();
                            preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                        }
                    }
                } else {
                    // Same fallback when Play services report any status other than 0.
                    if (!preferences.getBoolean("isRandom", false) && preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                        preferences.edit().putBoolean("isRandom", true).commit();
                        String s = UUID.randomUUID().toString();
                        preferences.edit().putString("adId", s).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Same fallback when Play services or the ID lookup throw.
                if (!preferences.getBoolean("isRandom", false) && preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                    preferences.edit().putBoolean("isRandom", true).commit();
                    String s = UUID.randomUUID().toString();
                    preferences.edit().putString("adId", s).commit();
                    preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                }
            }
            try {
                // While no "objectId" is stored, OfferManager.checkPostback decides for this app's
                // own package whether ServerClient sends a postback with the stored adId. In that
                // branch status stays null.
                if (preferences.getString("objectId", "NA").equalsIgnoreCase("NA")) {
                    OfferManager offerManager = new OfferManager(MainActivity.this);
                    boolean needsPostback = offerManager.checkPostback(MainActivity.this.getPackageName(), null);
                    if (needsPostback) {
                        new ServerClient(MainActivity.this).sendPostback(preferences.getString("adId", "NA"));
                    }
                } else {
                    status = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // storeRequest runs on the main thread before doInBackground starts.
            OfferManager.storeRequest(MainActivity.this);
        }

        @Override
        protected void onPostExecute(String status) {
            openNextScreen(status);
        }


        protected void openNextScreen(String status) {
            super.onPostExecute(status);
            // For example, a first launch with objectId "NA" returns null and opens Main2Activity
            // immediately, while a launch with a stored objectId returns "" and waits 1500 ms.
            if (status == null) {
                Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                startActivity(intent);
                finish();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1500);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasNetworkConnection(final Context context) {
        boolean hasConnectedNetwork = false;
        // Without ACCESS_NETWORK_STATE the check reports no connection, so the caller shows the
        // network toast.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // From API 21 each Network is queried; older versions use getAllNetworkInfo. In
                // both cases the first CONNECTED entry ends the loop and makes the result true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (networks != null) {
                        for (int i = 0; i < networks.length; i++) {
                            if (connectivityManager.getNetworkInfo(networks[i]) != null && connectivityManager.getNetworkInfo(networks[i]).getState().equals(NetworkInfo.State.CONNECTED)) {
                                hasConnectedNetwork = true;
                                break;
                            }
                        }
                    }
                } else {
                    NetworkInfo[] netInfoAll = connectivityManager.getAllNetworkInfo();
                    if (netInfoAll != null) {
                        for (int i = 0; i < netInfoAll.length; i++) {
                            if (netInfoAll[i].getState() == NetworkInfo.State.CONNECTED) {
                                hasConnectedNetwork = true;
                                break;
                            }
                        }
                    }
                }
            }
            return (hasConnectedNetwork);
        }
        return false;
    }
}
