/*
 * Stand-in for the WebView renderer's FileChooserParams: a page's file input that picks one file.
 */
package host;

import android.content.Intent;
import android.webkit.WebChromeClient;

public final class PageFileInput extends WebChromeClient.FileChooserParams {
  @Override public int getMode() { return MODE_OPEN; }
  @Override public String[] getAcceptTypes() { return new String[0]; }
  @Override public boolean isCaptureEnabled() { return false; }
  @Override public CharSequence getTitle() { return null; }
  @Override public String getFilenameHint() { return null; }
  @Override public Intent createIntent() { return null; }
}
