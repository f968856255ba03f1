package mobile.number.locator.tracker.mobihouse;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class ActionbarCus extends TypefaceSpan {
    static String encodedValue = "M0V4eVhlck9hNUNxTEl2a0dPUkkzUWNOYlp6WU11SnpBanN2SzFyQw==";
    private final Typeface typeface;

    public ActionbarCus(String str, Typeface typeface) {
        super(str);
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface typeface2 = paint.getTypeface();
        // Keeps the style bits the current paint has that the new typeface lacks. Example: old
        // BOLD_ITALIC (3), new NORMAL (0), so i = 3 and both fake bold and skew are applied.
        int i = (typeface2 == null ? 0 : typeface2.getStyle()) & (typeface.getStyle() ^ -1);
        if ((i & 1) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((i & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        // Set last, so the flags above copy the old style onto the new face.
        paint.setTypeface(typeface);
    }
}
