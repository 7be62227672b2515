/*
 * Stand-in for the WebView renderer's side of FileChooserParams.parseResult, which Robolectric's
 * WebView lacks: the picked content URIs of an OK result, else null.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    if (data.getClipData() != null) {
      Uri[] uris = new Uri[data.getClipData().getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
      return uris;
    }
    return data.getData() == null ? null : new Uri[] {data.getData()};
  }
}
