/*
 * Shows either an alert screen or a details screen for a looked-up value, chosen by whether the
 * launching intent carries a "nodata" extra. In the details case, pairs of intent extras set the
 * title and field labels and fill two text fields. One extra of each pair goes to the name field
 * and the other to the location-name field. Back presses are swallowed, so the screen closes
 * through its close button.
 */
package mobile.number.locator.tracker.mobihouse;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class NumberDetails extends AppCompatActivity {

    TextView titleText, nameText, locationNameText, networkText, locationText;
    Button closeButton;
    Typeface typeface;

    //Overriding back button to do nothing
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Value shown in the name field. It is set by whichever of "provider", "cityname" or "name" is
     * present and checked last, and stays null when none is present.
     */
    String primaryExtra = null;
    String secondaryExtra = null;



    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features have to be requested before any
        // content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Picks the layout. The same extra is checked again below so that only views belonging to
        // the inflated layout are looked up.
        if(getIntent().hasExtra("nodata"))
        {
            setContentView(R.layout.nodata);
        }
        else
        {
            setContentView(R.layout.name_list);
        }

        typeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");

        if(getIntent().hasExtra("nodata"))
        {
            titleText = (TextView)findViewById(R.id.namelist);
            titleText.setText("Alert!");

            closeButton = (Button)findViewById(R.id.savelist);
            closeButton.setTypeface(typeface);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NumberDetails.this.finish();
                }
            });

        }
        else
        {
            titleText = (TextView)findViewById(R.id.namelist);
            nameText = (TextView)findViewById(R.id.name);
            locationNameText = (TextView)findViewById(R.id.locationName);
            networkText = (TextView)findViewById(R.id.network);
            locationText = (TextView)findViewById(R.id.location);

            closeButton = (Button)findViewById(R.id.savelist);
            closeButton.setTypeface(typeface);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NumberDetails.this.finish();
                }
            });

            // The checks run in a fixed order and each one overwrites the title. For example, an
            // intent with both "provider" and "code" ends with the title "ISD Code Details" and
            // the labels "Country Name: " and "Country Code: ". Only the "provider" and "circle"
            // extras leave the layout's labels untouched.
            if(getIntent().hasExtra("provider"))
            {
                titleText.setText("Number Locator");
                primaryExtra = getIntent().getStringExtra("provider");
            }

            if(getIntent().hasExtra("circle"))
            {
                titleText.setText("Mobile Number Locator");
                secondaryExtra = getIntent().getStringExtra("circle");
            }

            if(getIntent().hasExtra("cityname"))
            {
                titleText.setText("STD Code Details");
                networkText.setText("City Name: ");
                locationText.setText("STD Code: ");
                primaryExtra = getIntent().getStringExtra("cityname");
            }

            if(getIntent().hasExtra("citycode"))
            {
                titleText.setText("STD Code Details");
                networkText.setText("City Name: ");
                locationText.setText("STD Code: ");
                secondaryExtra = getIntent().getStringExtra("citycode");
            }

            if(getIntent().hasExtra("name"))
            {
                titleText.setText("ISD Code Details");
                networkText.setText("Country Name: ");
                locationText.setText("Country Code: ");

                primaryExtra = getIntent().getStringExtra("name");
            }

            if(getIntent().hasExtra("code"))
            {
                titleText.setText("ISD Code Details");
                networkText.setText("Country Name: ");
                locationText.setText("Country Code: ");

                secondaryExtra = getIntent().getStringExtra("code");
            }


            // The null checks keep the layout's default text in a field when its matching extra
            // was absent.
            if(primaryExtra != null)
            {
                nameText.setText(primaryExtra);
            }

            if(secondaryExtra != null)
            {
                locationNameText.setText(secondaryExtra);
            }

        }



    }

}
