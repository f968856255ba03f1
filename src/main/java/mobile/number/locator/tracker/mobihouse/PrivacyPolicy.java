/*
 * A consent screen shown before the main screen. It displays an agreement line containing a link.
 * Tapping continue records consent, shows a progress dialog and runs AdRegistrationTask. That task
 * makes sure an "adId" preference exists, preferring the Google Play services advertising id and
 * otherwise generating a random UUID once. It may then send a postback through ServerClient before
 * opening Main2Activity and closing this screen. State lives in the default SharedPreferences
 * under "verified", "adId", "isLimitAdTrack", "isRandom" and "objectId", the same store
 * ReferrerInstallService uses.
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;

public class PrivacyPolicy extends AppCompatActivity {

    ProgressDialog progressDialog;

    Button continueButton;
    SharedPreferences preferences;
    TextView policyText;

    private ActionBar actionBar;
    Typeface typeface;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break, so after finish() the call still falls through to the superclass
            // handler and returns its result.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacyp);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The bar is hidden right away, so the styled title set below is not visible while it
        // stays hidden.
        actionBar.hide();

        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");

        SpannableString s = new SpannableString("Privacy Policy");
        s.setSpan(new ActionbarCus("", typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);


        progressDialog = new ProgressDialog(PrivacyPolicy.this);
        progressDialog.setMessage("please wait...");
        // The dialog is not cancelable. It is shown in the continue click handler and dismissed in
        // onPostExecute.
        progressDialog.setCancelable(false);

        continueButton = (Button)findViewById(R.id.savelist);
        policyText = (TextView)findViewById(R.id.policytxt);
        policyText.setClickable(true);
        // LinkMovementMethod makes the link inside the HTML text respond to taps. The href uses
        // the package name as a URI scheme, so the tap opens whichever activity handles that
        // scheme.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<font>By clicking continue, you agree to our </font><a href=\"mobile.number.locator.tracker.mobihouse://\">Privacy Policy</a>";
        policyText.setText(Html.fromHtml(text));
        preferences = PreferenceManager.getDefaultSharedPreferences(PrivacyPolicy.this);

        continueButton.setTypeface(typeface);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // commit writes synchronously, so the consent flag is stored before the task
                    // starts.
                    preferences.edit().putBoolean("verified", true).commit();
                    progressDialog.show();
                    // Running on the thread pool executor keeps this task from queueing behind
                    // other AsyncTasks on the default serial executor.
                    new AdRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    private class AdRegistrationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This call runs on the main thread, before any of the id work in doInBackground.
            OfferManager.storeRequest(PrivacyPolicy.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A result of 0 is ConnectionResult.SUCCESS, meaning Play services is usable. The
                // advertising id calls below block, which is why they run in doInBackground.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PrivacyPolicy.this) == 0) {
                    String adId = AdvertisingIdClient.getAdvertisingIdInfo(PrivacyPolicy.this).getId();
                    boolean isLimitAdTracking = AdvertisingIdClient.getAdvertisingIdInfo(PrivacyPolicy.this).isLimitAdTrackingEnabled();
                    if (adId != null) {
                        preferences.edit().putString("adId", adId).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", isLimitAdTracking).commit();
                        // "isRandom" is set to true even for a real advertising id. Together with
                        // a non-"NA" adId, it stops the random fallback from ever replacing a
                        // stored id. For example, a first run without Play services stores a UUID.
                        // A later run that gets a real id overwrites it. A run with no id at all
                        // keeps whatever is stored.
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
                    // A UUID is generated only when isRandom is false and adId is missing or
                    // equals "NA" ignoring case. So it happens at most once unless the preferences
                    // are cleared.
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
                // The same fallback is retried when the Play services lookup throws. If the
                // fallback itself fails, the task returns null and skips the postback, but
                // onPostExecute still moves on to Main2Activity.
                try {
                    if (preferences.getBoolean("isRandom", false) || !preferences.getString("adId", "NA").equalsIgnoreCase("NA")) {
                        //do nothing
                    } else {
                        preferences.edit().putBoolean("isRandom", true).commit();
                        String randomId = UUID.randomUUID().toString();
                        preferences.edit().putString("adId", randomId).commit();
                        preferences.edit().putBoolean("isLimitAdTrack", false).commit();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
            try {
                // A postback is sent only when no "objectId" is stored and
                // OfferManager.checkPostback returns true. Because && short-circuits,
                // checkPostback is not called once an objectId exists. The adId sent is whichever
                // value the steps above left in preferences.
                if (preferences.getString("objectId", "NA").equalsIgnoreCase("NA") && new OfferManager(PrivacyPolicy.this).checkPostback(getPackageName(), null)) {
                    ServerClient postback = new ServerClient(PrivacyPolicy.this);
                    postback.sendPostback(preferences.getString("adId", "NA"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Whatever happened in doInBackground, this method dismisses the dialog, opens
                // Main2Activity and finishes this screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(PrivacyPolicy.this, Main2Activity.class);
            startActivity(intent);
            PrivacyPolicy.this.finish();
        }
    }
}
