/*
 * A prompt screen asking the user to rate the app. "Rate" opens the app's store listing and then
 * closes the prompt shortly after, while "not now" just closes it.
 */
package mobile.number.locator.tracker.mobihouse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class RateActivity extends AppCompatActivity {
    TextView rateView, notNowView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rate);

        rateView = (TextView)findViewById(R.id.rate);
        notNowView = (TextView)findViewById(R.id.notnow);

        // Touches outside the window are ignored, so only the two choices or the system back
        // button close the prompt.
        setFinishOnTouchOutside(false);

        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an app that handles market: URIs, the store's web page opens instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobile.number.locator.tracker.mobihouse"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mobile.number.locator.tracker.mobihouse")));
                }
                // finish() is posted 300 ms later on the main thread, so the store screen is
                // launched before this prompt closes.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
        });

        notNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
