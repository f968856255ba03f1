/*
 * Full-screen offer page whose icon, texts and colors all come from Intent extras. Pressing
 * download records the package in the local offer table (once per package with source "offers"),
 * tells the static callback about the click, posts a click record in the background, opens the
 * tracking URL and finishes. The close button and back both report onOfferClosed with the "page"
 * extra. The rows written here are the ones InstallReceiver counts when a package is installed.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FullAd extends AppCompatActivity {

    /**
     * Holds the text of the exception that stopped the styling block in onCreate; it is set
     * nowhere else.
     */
    public String lastError = null;

    /**
     * Static, so one listener is shared by every FullAd. It may be null, and each use checks for
     * that.
     */
    static ProfileSetter callback;

    SharedPreferences prefs;
	ImageView appIcon;
	android.widget.TextView appName;
	android.widget.TextView appDescription;
	RelativeLayout layout;
	Button downloadButton;
    ImageView closeButton;


    @Override
    public void onBackPressed() {
        if (callback != null) {
            callback.onOfferClosed(
                    this.getIntent().getStringExtra("page"));
        }
        super.onBackPressed();
    }
    /**
     * Joins the lines without separators, so "a\nb" comes back as "ab". After an IOException it
     * returns what was read so far, and the reader is closed on every path.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                builder.append(readLine);
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            throw th;
        }
        return builder.toString();
    }
    /**
     * Runs on OfferClickTask's background thread. The JSON body holds the stored ad id (default
     * "NA"), the offered package, this app's own package as source and the offer type as an int. A
     * non-numeric offerType only drops "realoffertype"; the request is still sent. Every failure
     * is logged and the stream and connection are released in finally.
     */
    void sendClickRecord(String packageName, String offerType) {
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("adid", this.prefs.getString("adId", "NA"));
            jSONObject.put("packagename", packageName);
            jSONObject.put("source", getPackageName());
            try {
                jSONObject.put("realoffertype", Integer.parseInt(offerType));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            connection = (HttpsURLConnection) new URL("https://offers-api.example/parse/classes/alladclick").openConnection();
            // Connect and read each wait up to 60 seconds.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The header value comes from preferences under "mcloc_", with "NA" when it is absent.
            connection.setRequestProperty("X-Parse-Application-Id", this.prefs.getString("mcloc_", "NA"));
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written and the stream closed before connect() and getResponseCode() are
            // called.
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(jSONObject.toString().getBytes("UTF-8"));
            dataOutputStream.flush();
            dataOutputStream.close();
            connection.connect();
            connection.getResponseCode();
            inputStream = connection.getInputStream();
            // The reply is read fully and then discarded; only the request matters here.
            readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);
		getSupportActionBar().hide();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		layout= (RelativeLayout) findViewById(R.id.mainlayout);
		downloadButton = (Button) findViewById(R.id.download);
		this.appIcon=(ImageView)findViewById(R.id.appicon);
		this.appName=(android.widget.TextView)findViewById(R.id.appname);
		this.appDescription=(android.widget.TextView)findViewById(R.id.appdescription);
        closeButton=(ImageView)findViewById(R.id.close);


        
        try{
			 // All styling needs the "offerName" extra; without it the page keeps its layout
			 // defaults.
			 if(this.getIntent().hasExtra("offerName")){
				 try{
                     // Picasso loads the image asynchronously; a failure to start the load is only
                     // logged and styling continues.
                     Picasso.with(FullAd.this).load(this.getIntent().getStringExtra("imageurl")).into(
                             this.appIcon);

				 }
				 catch(Exception ex){
					 ex.printStackTrace();
				 }
			  
			  try{
			  // Color.parseColor throws on a malformed color string. The first failure skips every
			  // later line of this block, so those views keep their defaults, and the error text
			  // goes to lastError.
			  layout.setBackgroundColor(Color.parseColor(this.getIntent().getStringExtra("mainbackground"))); 
			  appName.setText(this.getIntent().getStringExtra("offerName"));
			  appName.setTextColor(Color.parseColor(this.getIntent().getStringExtra("titlebackground")));
			  appDescription.setText(this.getIntent().getStringExtra("offerDesc"));
			  appDescription.setTextColor(Color.parseColor(this.getIntent().getStringExtra("descbackground")));
			  downloadButton.setBackgroundColor(Color.parseColor(this.getIntent().getStringExtra("buttbackground")));
			  downloadButton.setTextColor(Color.parseColor(this.getIntent().getStringExtra("butttextbackground")));
			  downloadButton.setText(this.getIntent().getStringExtra("butttext"));
			  }
			  catch(Exception ex){
			      this.lastError = ex.toString();
			      ex.printStackTrace();
			  }
			  
	 }
  }
 catch(Exception ex){
     ex.printStackTrace();
 }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // countOffers returns -1 on a query failure, so the insert only runs on a real
                    // 0. That keeps one row per package with source "offers".
                    if (FullAd.this.countOffers(FullAd.this.getIntent().getStringExtra("packageName"), "offers") == 0) {
                        try {
                            FullAd.this.insertOffer(FullAd.this.getIntent().getStringExtra("packageName"), "offers");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                try {
                    if (FullAd.callback != null) {
                        // onOfferClicked runs before the click is sent. onOfferClosed runs after
                        // the tracking URL is opened.
                        FullAd.callback.onOfferClicked(FullAd.this.getIntent().getStringExtra("page"));
                    }

                    // The int extra becomes a string for the task; a missing extra gives "-1",
                    // which still parses as a number in sendClickRecord.
                    new OfferClickTask().execute(new String[]{FullAd.this.getIntent().getStringExtra("packageName"),
                            "" + FullAd.this.getIntent().getIntExtra("offertype", -1)});

                    // If starting the viewer throws, the outer catch also skips onOfferClosed and
                    // finish, so the page stays open.
                    FullAd.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FullAd.this.getIntent().getStringExtra("trackingUrl"))));


                    try {
                        if (FullAd.callback != null) {
                            FullAd.callback.onOfferClosed(FullAd.this.getIntent().getStringExtra("page"));
                        }
                        // Finishing right after opening the link takes the offer page off the back
                        // stack.
                        FullAd.this.finish();
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                } catch (Exception ex4) {
                    ex4.printStackTrace();
                }
            }
        });

        // Closing reports the same "page" extra as the back key and the download path.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FullAd.callback!=null){
                    FullAd.callback.onOfferClosed(FullAd.this.getIntent().getStringExtra("page"));
                }
                FullAd.this.finish();
            }
        });

    }
    /**
     * Moves sendClickRecord off the main thread; params are {packageName, offerType string}.
     */
    private class OfferClickTask extends AsyncTask {
        private OfferClickTask() {
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return sendClick((String[]) params);
        }
        protected Void sendClick(String... params) {
            FullAd.this.sendClickRecord(params[0], params[1]);
            return null;
        }
    }

    /**
     * Returns the number of matching rows, or -1 if anything fails. String.valueOf turns a null
     * package into "null", which is then matched literally.
     */
    public int countOffers(String packageName, String source) {
        int i = -1;
        try {
            OfferDatabase offerDatabase = new OfferDatabase(this);
            SQLiteDatabase readableDatabase = offerDatabase.getReadableDatabase();
            Cursor rawQuery = readableDatabase.rawQuery("select count(*) from offer where package = ? and source = ?",
                    new String[]{String.valueOf(packageName), String.valueOf(source)});
            rawQuery.moveToFirst();
            i = rawQuery.getInt(0);
            rawQuery.close();
            readableDatabase.close();
            offerDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Adds one row without checking for an existing one; the download handler does that check
     * first with countOffers. Failures are only logged.
     */
    public void insertOffer(String packageName, String source) {
        try {
            OfferDatabase offerDatabase = new OfferDatabase(this);
            SQLiteDatabase writableDatabase = offerDatabase.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("package", packageName);
            contentValues.put("source", source);
            writableDatabase.insert("offer", null, contentValues);
            writableDatabase.close();
            offerDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
