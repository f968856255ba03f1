package mobile.number.locator.tracker.mobihouse;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own text view, named in the layouts where NumberDetails and Main2Activity look it up.
 */
public class TextView extends android.widget.TextView {

    /**
     * Only the two-argument constructor is declared, the one layout inflation calls.
     */
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
