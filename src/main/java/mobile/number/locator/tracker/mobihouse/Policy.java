/*
 * Displays a privacy policy read from a bundled text asset and split into headed sections.
 * onCreate styles the headings and bodies with two asset fonts, then starts LoadPolicyTask. The
 * task shows a blocking progress dialog and reads the asset off the main thread through
 * readAssetText. Back on the main thread, it splits the text and fills the four body views. The up
 * arrow in the action bar closes the screen.
 */
package mobile.number.locator.tracker.mobihouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

public class Policy extends AppCompatActivity {

    private ActionBar actionBar;
    Typeface regularTypeface, boldTypeface;
    TextView policyHeading,contentText,infoHeading,infoText,contactHeading,contactText,securityHeading,securityText;
    Charset charset = Charset.forName("UTF-8");

    ProgressDialog progressDialog;
    SharedPreferences preferences;

    // Loads the policy text from the assets and splits it into the sections shown on screen
    class LoadPolicyTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(Policy.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String content = null;
            try {
                // readAssetText catches its own I/O errors and returns whatever it read so far. A
                // null result therefore comes only from some other exception, and onPostExecute
                // then fills nothing.
                content = readAssetText(Policy.this, "policy.txt");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);
            if (content != null) {
                // The asset is expected to hold blocks separated by "&&". Only blocks 0, 2, 4 and
                // 6 are displayed, and the odd-indexed blocks are not shown. The text needs at
                // least seven blocks, the info block at least eight "seperate" parts and the
                // contact block at least two.
                String[] slices = content.split("&&");
                String info = slices[2];
                String[] infoSlices = info.split("seperate");
                String security = slices[4];
                String contact = slices[6];
                String[] contactSlices = contact.split("seperate");

                contentText.setText(slices[0]);
                // Joins the first eight info parts with the platform line separator and adds a
                // trailing separator after the last one. Any parts beyond the eighth are not
                // shown.
                infoText.setText(infoSlices[0]+System.getProperty("line.separator")+infoSlices[1]+System.getProperty("line.separator")+
                        infoSlices[2]+System.getProperty("line.separator")+infoSlices[3]+System.getProperty("line.separator")+
                        infoSlices[4]+System.getProperty("line.separator")+infoSlices[5]+System.getProperty("line.separator")+
                        infoSlices[6]+System.getProperty("line.separator")+infoSlices[7]+System.getProperty("line.separator"));
                securityText.setText(security);
                contactText.setText(contactSlices[0]+System.getProperty("line.separator")+contactSlices[1]);
            }
            // Dismissal runs whether or not content was loaded, and an exception from it is only
            // logged.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole asset as UTF-8, line by line, and appends "\n" after every line, the last
     * one included. On an I/O error it returns the text gathered so far, which is "" when the file
     * cannot be opened.
     */
    public String readAssetText(Context context, String filename) {
        BufferedReader reader = null;
        String text = "";
        try {
            // 8192 is the reader's buffer size in characters.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), charset), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                text += line;
                text += "\n";
            }
            reader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the action bar simply closes this screen rather than navigating to a
            // parent.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        preferences = PreferenceManager.getDefaultSharedPreferences(Policy.this);
        regularTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Bold.ttf");
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString s = new SpannableString("Privacy Policy");
        // The span, built with the regular typeface, covers the whole title text from index 0 to
        // its length.
        s.setSpan(new ActionbarCus("", regularTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        policyHeading = (TextView)findViewById(R.id.policy);
        policyHeading.setTypeface(boldTypeface);
        contentText = (TextView)findViewById(R.id.content);
        contentText.setTypeface(regularTypeface);
        infoHeading = (TextView)findViewById(R.id.info);
        infoHeading.setTypeface(boldTypeface);
        infoText = (TextView)findViewById(R.id.info1);
        infoText.setTypeface(regularTypeface);
        contactHeading = (TextView)findViewById(R.id.contact);
        contactHeading.setTypeface(boldTypeface);
        contactText = (TextView)findViewById(R.id.contact1);
        contactText.setTypeface(regularTypeface);
        securityHeading = (TextView)findViewById(R.id.security);
        securityHeading.setTypeface(regularTypeface);
        securityText = (TextView)findViewById(R.id.security1);
        securityText.setTypeface(regularTypeface);

        try {
            new LoadPolicyTask().execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }
}
