package text.compat;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Base for {@link Spannable} text whose layout is measured with {@link TextParams}.
 */
public abstract class PrecomputedSpannable implements Spannable {
  /**
   * Text parameters for {@link PrecomputedSpannable}.
   *
   * @see #isSameMeasurement
   * @see TextParams.Builder
   */
  public static final class TextParams {
    /**
     * A builder class for creating {@link TextParams}.
     */
    public static class Builder {
      /**
       * Stored as given by the setters; build() copies the current values into a new TextParams,
       * so one builder can produce several instances.
       */
      private final TextPaint textPaint;
      private int breakStrategy;
      private int hyphenationFrequency;
      private TextDirectionHeuristic textDirection;

      /**
       * Builder constructor
       *
       * @param paint A text paint instance to be used when drawing text.
       */
      public Builder(TextPaint paint) {
        textPaint = paint;
        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
        textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
      }

      /**
       * Sets the text direction.
       *
       * <p>The default value is {@link TextDirectionHeuristics#FIRSTSTRONG_LTR}.
       *
       * @return this builder instance
       * @param textDir the text direction heuristics for resolving bidi behavior.
       */
      public Builder setTextDirection(TextDirectionHeuristic textDir) {
        textDirection = textDir;
        return this;
      }

      /**
       * Sets the break strategy for line breaking.
       *
       * <p>The default value is {@link Layout#BREAK_STRATEGY_HIGH_QUALITY}.
       *
       * @return this builder instance
       * @param breakStrategy the break strategy
       */
      public Builder setBreakStrategy(int breakStrategy) {
        this.breakStrategy = breakStrategy;
        return this;
      }

      /**
       * Sets the hyphenation frequency for line breaking.
       *
       * <p>The default value is {@link Layout#HYPHENATION_FREQUENCY_NORMAL}.
       *
       * @return this builder instance
       * @param hyphenationFrequency the hyphenation frequency
       */
      public Builder setHyphenationFrequency(int hyphenationFrequency) {
        this.hyphenationFrequency = hyphenationFrequency;
        return this;
      }

      /**
       * Builds the {@link PrecomputedSpannable.TextParams} instance.
       *
       * @return the immutable {@link PrecomputedSpannable.TextParams} instance.
       */
      public TextParams build() {
        return new TextParams(
            textPaint, textDirection, breakStrategy, hyphenationFrequency);
      }
    }

    private final TextPaint textPaint;
    private final TextDirectionHeuristic textDirection;
    private final int breakStrategy;
    private final int hyphenationFrequency;
    /**
     * Non-null only on API 29 and later; below that the plain fields alone carry the settings.
     */
    final PrecomputedText.Params params;

    /**
     * Constructor for making precomputed text.
     *
     * @param paint A text paint instance to be used when drawing text.
     * @param textDir A text direction heuristic.
     * @param strategy A line break strategy.
     * @param frequency A hyphenation frequency.
     */
    TextParams(
        TextPaint paint,
        TextDirectionHeuristic textDir,
        int strategy,
        int frequency) {
      // Platform params are built only from API 29; on older releases params stays null, so
      // readers must check before use.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        params =
            new PrecomputedText.Params.Builder(paint)
                .setBreakStrategy(strategy)
                .setHyphenationFrequency(frequency)
                .setTextDirection(textDir)
                .build();
      } else {
        params = null;
      }
      textPaint = paint;
      textDirection = textDir;
      breakStrategy = strategy;
      hyphenationFrequency = frequency;
    }

    /**
     * Check the same text layout.
     *
     * Return true if this and the given {@link PrecomputedSpannable.TextParams} have the same text layout
     * properties.
     */
    public boolean isSameMeasurement(TextParams rhs) {
      if (breakStrategy != rhs.getBreakStrategy()) {
        return false;
      }
      if (hyphenationFrequency != rhs.getHyphenationFrequency()) {
        return false;
      }
      if (textPaint.getTextSize() != rhs.getTextPaint().getTextSize()) {
        return false;
      }
      if (textPaint.getTextScaleX() != rhs.getTextPaint().getTextScaleX()) {
        return false;
      }
      if (textPaint.getTextSkewX() != rhs.getTextPaint().getTextSkewX()) {
        return false;
      }
      if (textPaint.getLetterSpacing() != rhs.getTextPaint().getLetterSpacing()) {
        return false;
      }
      if (!TextUtils.equals(
          textPaint.getFontFeatureSettings(), rhs.getTextPaint().getFontFeatureSettings())) {
        return false;
      }
      if (textPaint.getFlags() != rhs.getTextPaint().getFlags()) {
        return false;
      }
      if (textPaint.isElegantTextHeight() != rhs.getTextPaint().isElegantTextHeight()) {
        return false;
      }
      // Locale lists exist from API 24; below that only the single primary locale is compared.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (!textPaint.getTextLocales().equals(rhs.getTextPaint().getTextLocales())) {
          return false;
        }
      } else if (!textPaint.getTextLocale().equals(rhs.getTextPaint().getTextLocale())) {
        return false;
      }
      // Two null typefaces match; a null against a non-null does not.
      if (textPaint.getTypeface() == null) {
        if (rhs.getTextPaint().getTypeface() != null) {
          return false;
        }
      } else if (!textPaint.getTypeface().equals(rhs.getTextPaint().getTypeface())) {
        return false;
      }

      return true;
    }

    /** Returns the break strategy. */
    public int getBreakStrategy() {
      return breakStrategy;
    }

    /** Returns the hyphenation frequency. */
    public int getHyphenationFrequency() {
      return hyphenationFrequency;
    }

    /** Returns the text direction heuristic. */
    public TextDirectionHeuristic getTextDirection() {
      return textDirection;
    }

    /** Returns the text paint used for the text measurement. */
    public TextPaint getTextPaint() {
      return textPaint;
    }

    /**
     * Equal means same measurement plus the same direction heuristic object, compared by
     * reference.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof TextParams)) {
        return false;
      }
      final TextParams rhs = (TextParams) obj;
      if (!isSameMeasurement(rhs)) {
        return false;
      }
      return textDirection == rhs.getTextDirection();
    }

    /**
     * Both branches hash the same paint fields in the same order; only the locale accessor differs
     * by API level.
     */
    @Override
    public int hashCode() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return Objects.hash(
            textPaint.getTextSize(),
            textPaint.getTextScaleX(),
            textPaint.getTextSkewX(),
            textPaint.getLetterSpacing(),
            textPaint.getFlags(),
            textPaint.getTextLocales(),
            textPaint.getTypeface(),
            textPaint.isElegantTextHeight(),
            textDirection,
            breakStrategy,
            hyphenationFrequency);
      }
      return Objects.hash(
          textPaint.getTextSize(),
          textPaint.getTextScaleX(),
          textPaint.getTextSkewX(),
          textPaint.getLetterSpacing(),
          textPaint.getFlags(),
          textPaint.getTextLocale(),
          textPaint.getTypeface(),
          textPaint.isElegantTextHeight(),
          textDirection,
          breakStrategy,
          hyphenationFrequency);
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder("{");
      builder.append("textSize=" + textPaint.getTextSize());
      builder.append(", textScaleX=" + textPaint.getTextScaleX());
      builder.append(", textSkewX=" + textPaint.getTextSkewX());
      builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
      builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        builder.append(", textLocale=" + textPaint.getTextLocales());
      } else {
        builder.append(", textLocale=" + textPaint.getTextLocale());
      }
      builder.append(", typeface=" + textPaint.getTypeface());
      // Variation settings are printed only from API 26, where the accessor exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
      }
      builder.append(", textDir=" + textDirection);
      builder.append(", breakStrategy=" + breakStrategy);
      builder.append(", hyphenationFrequency=" + hyphenationFrequency);
      builder.append("}");
      return builder.toString();
    }

    /**
     * Wraps existing platform params; as in the other constructor, the reference is kept only on
     * API 29 and later.
     */
    public TextParams(PrecomputedText.Params params) {
      textPaint = params.getTextPaint();
      textDirection = params.getTextDirection();
      breakStrategy = params.getBreakStrategy();
      hyphenationFrequency = params.getHyphenationFrequency();
      this.params = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
    }
  }
}
