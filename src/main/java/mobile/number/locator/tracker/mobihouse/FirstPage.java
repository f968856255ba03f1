/*
 * Lets the user pick a country and type the start of a mobile number, then looks that prefix up on
 * a server and opens NumberDetails with the answer. Pressing the button takes a fixed-length
 * prefix for each of three supported country codes and hands it to LookupTask. LookupTask shows a
 * progress dialog, does the request off the main thread, and in showResult opens NumberDetails
 * with either provider and circle or a "nodata" flag. A request is only made when an ad id is
 * stored in the default preferences; otherwise the no-data screen opens. The first time a
 * FirstPage is created in the process, RateActivity is opened 300 ms later.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class FirstPage extends AppCompatActivity {

    /**
     * Static, so it is shared by every FirstPage and lasts as long as the process. It is only
     * raised inside the delayed runnable, so the rate screen is posted once per process, from the
     * first onCreate.
     */
    static int launchCount = 0;
    Typeface typeface;
    SharedPreferences prefs;
    EditText numberField;
    AppCompatSpinner countrySpinner;
    EditText listEdit;
    Button lookupButton;
    /**
     * Parallel to the spinner entries: the lookup reads countryCodes[selected position], so this
     * resource array must list the codes in the same order as the spinner.
     */
    int[] countryCodes;
    private ActionBar actionBar;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numberlocator);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.actionBar = getSupportActionBar();
        this.typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        SpannableString spannableString = new SpannableString("Number Locator");
        // The span covers the whole title.
        spannableString.setSpan(new ActionbarCus("", this.typeface), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        this.actionBar.setTitle(spannableString);
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        // Checks 0 rather than setting a flag here, so a new process starts again at 0 and shows
        // the rate screen again.
        if (launchCount == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirstPage.launchCount++;
                    FirstPage.this.startActivity(new Intent(FirstPage.this, RateActivity.class));
                }
            }, 300);
        }
        this.numberField = (EditText) findViewById(R.id.txtEdit);
        this.countrySpinner = (AppCompatSpinner) findViewById(R.id.country);
        // Loaded before any click can happen, because the click handler indexes this array.
        this.countryCodes = getResources().getIntArray(R.array.ctycodes);
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        this.listEdit = (EditText) findViewById(R.id.list_edit);
        this.lookupButton = (Button) findViewById(R.id.savelist);
        this.lookupButton.setTypeface(this.typeface);
        this.lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) FirstPage.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Runs 300 ms after the keyboard is asked to hide.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each supported code keeps its own prefix length: 4 digits for 91, 2 for
                        // 880, 3 for 254. Example: code 91 with "9876543210" has length 10, so
                        // substring(0, 4) gives "9876" and the task gets {"9876", "91"}. Any other
                        // code matches no branch and nothing happens.
                        if (FirstPage.this.countryCodes[FirstPage.this.countrySpinner.getSelectedItemPosition()] == 91) {
                            // Fewer than 4 digits marks the field with an error and sends no
                            // request.
                            if (FirstPage.this.numberField.getText() == null || FirstPage.this.numberField.getText().length() < 4) {
                                FirstPage.this.numberField.setError("Enter The Mobilenumber");
                                return;
                            }
                            new LookupTask().execute(new String[]{
                                    FirstPage.this.numberField.getText().length() == 4 ? FirstPage.this.numberField.getText().toString() : FirstPage.this.numberField.getText().toString().substring(0, 4),
									"91"});
                        } else if (FirstPage.this.countryCodes[FirstPage.this.countrySpinner.getSelectedItemPosition()] == 880) {
                            // Example: "171234" has length 6 and becomes "17"; a single digit
                            // shows the error instead.
                            if (FirstPage.this.numberField.getText().length() < 2) {
                                FirstPage.this.numberField.setError("Enter The Mobilenumber");
                                return;
                            }
                            new LookupTask().execute(new String[]{
                                    FirstPage.this.numberField.getText().length() == 2 ? FirstPage.this.numberField.getText().toString() : FirstPage.this.numberField.getText().toString().substring(0, 2),
									"880"});
                        } else if (FirstPage.this.countryCodes[FirstPage.this.countrySpinner.getSelectedItemPosition()] == 254) {
                            // Example: "712345" has length 6 and becomes "712"; fewer than 3
                            // digits shows the error instead.
                            if (FirstPage.this.numberField.getText().length() < 3) {
                                FirstPage.this.numberField.setError("Enter The Mobilenumber");
                                return;
                            }
                            new LookupTask().execute(new String[]{
                                    FirstPage.this.numberField.getText().length() == 3 ? FirstPage.this.numberField.getText().toString() : FirstPage.this.numberField.getText().toString().substring(0, 3),
									"254"});
                        }
                    }
                }, 300);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The home (up) item, which is enabled in onCreate. Pressing it closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A raw AsyncTask: execute is always given a String[] of {prefix, country code}, which
     * doInBackground casts back. The result is a ResponseInfo or null.
     */
    private class LookupTask extends AsyncTask {
        ProgressDialog progressDialog = null;

        private LookupTask() {
        }

        @Override
        protected Object doInBackground(Object[] objectArr) {
            return fetchNumber((String[]) objectArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showResult((ResponseInfo) obj);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each task. It cannot be cancelled, so it stays until
            // showResult dismisses it.
            this.progressDialog = new ProgressDialog(FirstPage.this);
            this.progressDialog.setMessage("Please wait...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        /**
         * Returns null when no ad id is stored (default "NA"), when the reply is empty, or when
         * status is not "success". A JSON field missing after a successful status throws after
         * responseInfo has been created, so the catch returns that partly filled object rather
         * than null.
         */
        protected ResponseInfo fetchNumber(String... strs) {
            ResponseInfo responseInfo = null;
            try {
                String adId = FirstPage.this.prefs.getString("adId", "NA");
                String response;
                if (adId == null || adId.equals("NA")) {
                    response = null;
                } else {
                    // Before the lookup, on the same background thread, a postback is sent only
                    // while objectId is still "NA" (ignoring case) and OfferManager.checkPostback
                    // returns true.
                    if (FirstPage.this.prefs.getString("objectId", "NA").equalsIgnoreCase("NA")
                            && new OfferManager(FirstPage.this).checkPostback(FirstPage.this.getPackageName(), null)) {
                        new ServerClient(FirstPage.this).sendPostback(FirstPage.this.prefs.getString("adId", "NA"));
                    }
                    // The server key joins prefix and code with an underscore, for example
                    // "9876_91".
                    response = new ServerClient(FirstPage.this).fetchLocation(adId, strs[0] + "_" + strs[1]);
                }
                if (response == null || response.length() <= 0) {
                    return null;
                }
                JSONObject jSONObject = new JSONObject(response);
                // getString throws if "status" is absent; the catch below then returns null.
                if (jSONObject.getString("status").equalsIgnoreCase("success")) {
                    responseInfo = new ResponseInfo();
                    responseInfo.number = jSONObject.getString("number");
                    responseInfo.provider = jSONObject.getString("provider");
                    responseInfo.circle = jSONObject.getString("circle");
                    return responseInfo;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseInfo;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread after the background work ends.
         */
        protected void showResult(ResponseInfo responseInfo) {
            super.onPostExecute(responseInfo);
            try {
                // A failure to dismiss is only logged, so the next screen still opens.
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

			// Both branches start NumberDetails with request code 1; onActivityResult only passes
			// the result on to super.
			if(responseInfo!=null){
				Intent intent = new Intent(FirstPage.this, NumberDetails.class);
                intent.putExtra("provider", responseInfo.provider);
                intent.putExtra("circle", responseInfo.circle);
                FirstPage.this.startActivityForResult(intent, 1);


			}
			else{
				try{
						Intent intent = new Intent(FirstPage.this, NumberDetails.class);
						// Marks the no-result case for NumberDetails. It covers a missing ad id,
						// an empty reply, a non-success status and errors before responseInfo was
						// created.
						intent.putExtra("nodata", "yes");
						FirstPage.this.startActivityForResult(intent, 1);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}

			}

            
        }
    }
	
}
