/*
 * Stand-in for the page side of WebViewCompat.addWebMessageListener (the WebView renderer): it
 * records each listener, and post() delivers a message as a page of the given origin would, with
 * a reply proxy that collects the answers.
 */
package host;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<String, Object[]> channels = new HashMap<>();

  @Implementation
  protected static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
    channels.put(jsObjectName, new Object[] {webView, allowedOriginRules, listener});
  }

  /** Posts data on the named channel from a frame of the origin; returns the replies it gets. */
  @SuppressWarnings("unchecked")
  public static List<String> post(String channel, String data, String origin, boolean mainFrame) {
    List<String> replies = new ArrayList<>();
    Object[] entry = channels.get(channel);
    if (entry == null || !((Set<String>) entry[1]).contains(origin)) return replies;
    JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
      @Override
      public void postMessage(String message) {
        replies.add(message);
      }

      @Override
      public void postMessage(byte[] message) {
        replies.add(new String(message));
      }
    };
    ((WebViewCompat.WebMessageListener) entry[2]).onPostMessage(
        (WebView) entry[0], new WebMessageCompat(data), Uri.parse(origin), mainFrame, proxy);
    return replies;
  }

  @Resetter
  public static void reset() {
    channels.clear();
  }
}
