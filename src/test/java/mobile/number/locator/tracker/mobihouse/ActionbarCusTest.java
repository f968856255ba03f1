/*
 * Checks that ActionbarCus puts its own face on the paint and fakes only the style bits the
 * paint's old face had and the new face lacks. A missing bold is faked with fake-bold text, and a
 * missing italic with a -0.25 skew. Both updateDrawState and updateMeasureState are checked.
 */
package mobile.number.locator.tracker.mobihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title span: style bits the old face has and the new one lacks are faked. */
@RunWith(RobolectricTestRunner.class)
public class ActionbarCusTest {

    /** Records the fake-bold request, which the host's paint does not keep. */
    static class RecordingPaint extends TextPaint {
        /**
         * Holds the last value passed to setFakeBoldText.
         */
        boolean fakeBold;

        RecordingPaint(int style) {
            setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        }

        @Override
        public void setFakeBoldText(boolean fakeBoldText) {
            fakeBold = fakeBoldText;
            super.setFakeBoldText(fakeBoldText);
        }
    }

    @Test
    public void fakesOnlyTheStyleBitsTheNewFaceLacks() {
        Typeface normal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Going from bold italic to normal loses both bits, so both fakes are expected.
        RecordingPaint fromBoldItalic = new RecordingPaint(Typeface.BOLD_ITALIC);
        new ActionbarCus("", normal).updateDrawState(fromBoldItalic);
        assertTrue(fromBoldItalic.fakeBold);
        assertEquals(-0.25f, fromBoldItalic.getTextSkewX(), 0f);
        assertSame(normal, fromBoldItalic.getTypeface());

        // The new face is already bold, so only the italic bit is missing: the skew is applied but
        // fake bold is not.
        RecordingPaint toBold = new RecordingPaint(Typeface.BOLD_ITALIC);
        new ActionbarCus("", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)).updateMeasureState(toBold);
        assertFalse(toBold.fakeBold);
        // A delta of 0 means the skew must match -0.25 exactly.
        assertEquals(-0.25f, toBold.getTextSkewX(), 0f);

        // An old face with no style bits leaves nothing to fake, so the skew stays at 0.
        RecordingPaint fromNormal = new RecordingPaint(Typeface.NORMAL);
        new ActionbarCus("", normal).updateDrawState(fromNormal);
        assertFalse(fromNormal.fakeBold);
        assertEquals(0f, fromNormal.getTextSkewX(), 0f);
    }
}
