/*
 * Stand-in for the WebView's feature list: Robolectric's WebView has no renderer, so it reports the
 * web message listener that ShadowWebViewCompat stands in for.
 */
package host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
