/*
 * Lets the user pick a city from a spinner and, on the button tap, starts NumberDetails with the
 * city's name and its STD code. The names and the codes are parallel string arrays matched by
 * position. The screen reuses the codes layout and view ids that ISDCodes uses, the bundled title
 * font and the up-arrow handling.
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
 * STD code look-up: the picked city opens NumberDetails with its name and code.
 */
public class STDCode extends AppCompatActivity {

    Typeface typeface;
    Spinner citySpinner;
    Button lookupButton;
    String[] cityCodes;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.codes);
        actionBar = getSupportActionBar();
        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");
        SpannableString s = new SpannableString("STD Codes");
        s.setSpan(new ActionbarCus("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The view id is "country" because the layout is shared with ISDCodes, but here the
        // spinner holds city names.
        citySpinner = (Spinner) findViewById(R.id.country);
        citySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.stdcities)));
        // The codes are kept as strings and passed on unchanged, so no prefix is added and each
        // code keeps the exact text of the resource.
        cityCodes = getResources().getStringArray(R.array.stdcodes);
        lookupButton = (Button) findViewById(R.id.savelist);
        lookupButton.setTypeface(typeface);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(STDCode.this, NumberDetails.class);
                intent.putExtra("cityname", (String) citySpinner.getSelectedItem());
                // The selected position indexes stdcodes, so that array needs an entry for every
                // city in stdcities, in the same order.
                intent.putExtra("citycode", cityCodes[citySpinner.getSelectedItemPosition()]);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
