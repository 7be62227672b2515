/*
 * Checks how TextParams compares. Equality and hash follow every setting, isSameMeasurement
 * ignores text direction, and a wrapped platform Params object reports its own values.
 */
package text.compat;

import static org.junit.Assert.*;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import text.compat.PrecomputedSpannable.TextParams;

@RunWith(RobolectricTestRunner.class)
public class TextParamsTest {
  private static TextPaint paint(float size) {
    TextPaint paint = new TextPaint();
    paint.setTextSize(size);
    return paint;
  }

  @Test
  public void measurementAndEquality() {
    TextParams params = new TextParams.Builder(paint(12)).build();
    TextParams same = new TextParams.Builder(paint(12)).build();
    assertEquals(params, same);
    assertEquals(params.hashCode(), same.hashCode());
    // The string form includes the paint's text size, so 12 appears as 12.0.
    assertTrue(params.toString().contains("textSize=12.0"));

    // Changing the size, setting break strategy 2 or setting hyphenation frequency 0 each alters
    // measurement, so the builder's defaults differ from those values.
    assertFalse(params.isSameMeasurement(new TextParams.Builder(paint(13)).build()));
    assertFalse(params.isSameMeasurement(
        new TextParams.Builder(paint(12)).setBreakStrategy(2).build()));
    assertFalse(params.isSameMeasurement(
        new TextParams.Builder(paint(12)).setHyphenationFrequency(0).build()));
    TextParams rtl = new TextParams.Builder(paint(12))
        .setTextDirection(TextDirectionHeuristics.RTL).build();
    // Direction is left out of measurement but is counted by equals.
    assertTrue(params.isSameMeasurement(rtl));
    assertNotEquals(params, rtl);
  }

  @Test
  public void wrapsPlatformParams() {
    TextPaint paint = paint(20);
    PrecomputedText.Params platform = new PrecomputedText.Params.Builder(paint)
        .setBreakStrategy(2).setHyphenationFrequency(0)
        .setTextDirection(TextDirectionHeuristics.LTR).build();
    TextParams params = new TextParams(platform);
    // The wrapper keeps the same platform object and paint instances, and it equals a builder-made
    // instance with the same settings.
    assertSame(platform, params.params);
    assertSame(paint, params.getTextPaint());
    assertSame(TextDirectionHeuristics.LTR, params.getTextDirection());
    assertEquals(2, params.getBreakStrategy());
    assertEquals(0, params.getHyphenationFrequency());
    assertEquals(new TextParams.Builder(paint).setBreakStrategy(2).setHyphenationFrequency(0)
        .setTextDirection(TextDirectionHeuristics.LTR).build(), params);
  }
}
