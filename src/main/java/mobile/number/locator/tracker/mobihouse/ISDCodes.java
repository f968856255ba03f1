/*
 * Lets the user pick a country from a spinner and, on the button tap, starts NumberDetails with
 * the country's name and its dialling code. The names and the integer codes are two separate
 * resource arrays that are matched only by position, so they must keep the same length and order.
 * The title is set in the bundled font through an ActionbarCus span, and the action bar's up arrow
 * closes the screen.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

/**
 * ISD code look-up: the picked country opens NumberDetails with its name and dialling code.
 */
public class ISDCodes extends AppCompatActivity {

    Typeface typeface;
    Spinner countrySpinner;
    Button lookupButton;
    int[] countryCodes;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.codes);
        actionBar = getSupportActionBar();
        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        SpannableString s = new SpannableString("ISD Codes");
        // The span runs from 0 to the title's length; exclusive-exclusive means text inserted at
        // either edge would not take the font.
        s.setSpan(new ActionbarCus("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        actionBar.setDisplayHomeAsUpEnabled(true);
        countrySpinner = (Spinner) findViewById(R.id.country);
        // The spinner's positions index countryCodes in the click handler, so the countries array
        // and the ctycodes array must stay aligned.
        countrySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.countries)));
        // The codes are read as ints, not strings, which is why the plus sign has to be added when
        // the intent is built.
        countryCodes = getResources().getIntArray(R.array.ctycodes);
        lookupButton = (Button) findViewById(R.id.savelist);
        lookupButton.setTypeface(typeface);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ISDCodes.this, NumberDetails.class);
                intent.putExtra("name", (String) countrySpinner.getSelectedItem());
                // A country whose code is 91 gets the extra "+91". The keys here are "name" and
                // "code", while STDCode sends "cityname" and "citycode" to the same activity.
                intent.putExtra("code", "+" + countryCodes[countrySpinner.getSelectedItemPosition()]);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here: finish pops back to the screen below instead of
        // starting a new one, and every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
