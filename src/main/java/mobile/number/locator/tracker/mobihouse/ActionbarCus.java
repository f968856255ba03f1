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
        Typeface oldTypeface = paint.getTypeface();
        // Keeps the style bits the current paint has that the new typeface lacks. Example: old
        // BOLD_ITALIC, new NORMAL, so missingStyle is BOLD_ITALIC and both fake bold and skew
        // are applied.
        int missingStyle = (oldTypeface == null ? 0 : oldTypeface.getStyle()) & ~typeface.getStyle();
        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        // Set last, so the flags above copy the old style onto the new face.
        paint.setTypeface(typeface);
    }
}
