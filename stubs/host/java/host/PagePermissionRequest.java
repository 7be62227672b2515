/*
 * Stand-in for the WebView renderer's PermissionRequest: a page of the given origin asks for the
 * microphone; answer records what the app granted or denied.
 */
package host;

import android.net.Uri;
import android.webkit.PermissionRequest;

public final class PagePermissionRequest extends PermissionRequest {
  private final String origin;
  public String answer;

  public PagePermissionRequest(String origin) {
    this.origin = origin;
  }

  @Override public Uri getOrigin() { return Uri.parse(origin); }
  @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
  @Override public void grant(String[] resources) { answer = "grant"; }
  @Override public void deny() { answer = "deny"; }
}
