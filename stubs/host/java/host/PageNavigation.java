/*
 * Stand-in for the WebView renderer's WebResourceRequest: the page navigates its main frame to a
 * link, as a user's tap does.
 */
package host;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public final class PageNavigation implements WebResourceRequest {
  private final Uri url;

  public PageNavigation(String url) {
    this.url = Uri.parse(url);
  }

  @Override public Uri getUrl() { return url; }
  @Override public boolean isForMainFrame() { return true; }
  @Override public boolean isRedirect() { return false; }
  @Override public boolean hasGesture() { return true; }
  @Override public String getMethod() { return "GET"; }
  @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
}
