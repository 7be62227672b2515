package webkit;

import androidx.webkit.WebViewFeature;

/** Asks the WebView whether it supports a named feature. */
public abstract class NativeFeatures {
  public static boolean isEnabled(String feature) {
    return WebViewFeature.isFeatureSupported(feature);
  }
}
