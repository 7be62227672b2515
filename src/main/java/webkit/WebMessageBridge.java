package webkit;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.Set;

/** Exposes a named message channel to pages of the allowed origins. */
public abstract class WebMessageBridge {
  public interface Listener {
    void onMessage(
        WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
        ResultCallback reply);
  }

  public static void install(WebView webView, String name, Set<String> origins, Listener listener) {
    WebViewCompat.addWebMessageListener(webView, name, origins,
        (view, message, sourceOrigin, isMainFrame, replyProxy) ->
            listener.onMessage(view, message, sourceOrigin, isMainFrame, replyProxy::postMessage));
  }
}
