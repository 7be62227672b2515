/*
 * Exercises the web shell OfoWebViewFallbackActivity through its OFOApp page channel and its
 * WebView clients. It covers clipboard, share, saving files through document creation, the
 * microphone and file-chooser gates, injected page script, link routing and downloads. setUp opens
 * the shell as the launcher does and keeps its shadow and WebView. Screens.ask expects exactly one
 * reply with id 7 after idling the main looper. Screens.post returns the reply list for requests
 * that answer later.
 */
package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.DocumentStore;
import host.PageFileInput;
import host.PagePermissionRequest;
import host.ShadowWebViewCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private OfoWebViewFallbackActivity shell;
  private ShadowActivity screen;
  private WebView webView;

  @Before
  public void setUp() throws Exception {
    shell = Screens.shell();
    screen = shadowOf(shell);
    webView = Screens.webView(shell);
  }

  @Test
  public void clipboardAndShare() throws Exception {
    assertTrue(Screens.ask("copy", "hello").getBoolean("value"));
    assertEquals("hello", Screens.ask("paste", "").getString("value"));
    assertTrue(Screens.ask("share", "look").getBoolean("value"));
    Intent chooser = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("look", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
        .getStringExtra(Intent.EXTRA_TEXT));

    // Text of 20001 characters is refused, and so is an unknown action.
    assertTrue(Screens.ask("copy", "x".repeat(20001)).has("error"));
    assertTrue(Screens.ask("rename", "").has("error"));
    // A message that is not JSON still gets an error reply.
    List<String> notJson =
        ShadowWebViewCompat.post("OFOApp", "{oops", "https://www.app.example", true);
    assertTrue(new JSONObject(notJson.get(0)).has("error"));
    // With the last argument false, the shell sends no reply at all.
    assertTrue(ShadowWebViewCompat.post("OFOApp",
        "{\"id\":1,\"action\":\"paste\"}", "https://www.app.example", false).isEmpty());
  }

  /**
   * Replies to the latest saveFileStart; these arrive only once the document picker returns.
   */
  private List<String> replies;

  /**
   * Posts saveFileStart and returns the CREATE_DOCUMENT intent the shell started for a result.
   */
  private Intent startSave(String name, String type) throws Exception {
    replies = Screens.post("saveFileStart",
        new JSONObject().put("name", name).put("type", type).toString());
    return screen.getNextStartedActivityForResult().intent;
  }

  @Test
  public void savingAFile() throws Exception {
    // Worked example: each of '/', ':' and '?' in "a/b:c?.txt" becomes '_', giving "a_b_c_.txt".
    Intent create = startSave("a/b:c?.txt", "text/plain");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("a_b_c_.txt", create.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", create.getType());
    Uri document = Uri.parse("content://docs.test/document/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(shell.getContentResolver()).registerOutputStream(document, written);
    // DocumentStore, under authority docs.test, records the documents the shell deletes.
    Robolectric.buildContentProvider(DocumentStore.class).create("docs.test");
    List<String> opened = replies;
    // A second start while the first is still waiting answers false.
    assertFalse(Screens.ask("saveFileStart", "{}").getBoolean("value"));
    screen.receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    assertTrue(new JSONObject(opened.get(0)).getBoolean("value"));
    // This chunk yields the "OFO" checked after saveFileEnd.
    assertTrue(Screens.ask("saveFileChunk", "T0ZP").getBoolean("value"));
    assertTrue(Screens.ask("saveFileEnd", "").getBoolean("value"));
    assertEquals("OFO", written.toString());
    assertTrue(DocumentStore.deleted.isEmpty());
    // After the end there is no open file, so a further chunk is an error.
    assertTrue(Screens.ask("saveFileChunk", "T0ZP").has("error"));

    // An empty name becomes "OFO-file" and an invalid type becomes application/octet-stream.
    Intent second = startSave("", "not a type");
    assertEquals("OFO-file", second.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/octet-stream", second.getType());
    screen.receiveResult(second, Activity.RESULT_OK, new Intent().setData(document));
    // A chunk that can't be decoded fails and deletes the half-made document.
    assertTrue(Screens.ask("saveFileChunk", "A").has("error"));
    assertEquals(List.of(document), DocumentStore.deleted);
    screen.receiveResult(startSave("b", "x/y"), Activity.RESULT_OK, new Intent().setData(document));
    // Abort also deletes its document, so two are now recorded.
    assertTrue(Screens.ask("saveFileAbort", "").getBoolean("value"));
    assertEquals(2, DocumentStore.deleted.size());
    // A cancelled picker answers the pending start with false.
    screen.receiveResult(startSave("c", ""), Activity.RESULT_CANCELED, null);
    assertFalse(new JSONObject(replies.get(0)).getBoolean("value"));
  }

  @Test
  public void microphoneAndFileChooserOnlyForTheApp() throws Exception {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    PagePermissionRequest other = new PagePermissionRequest("https://other.example");
    // A request from another origin is denied at once.
    chrome.onPermissionRequest(other);
    assertEquals("deny", other.answer);
    PagePermissionRequest app = new PagePermissionRequest("https://www.app.example");
    chrome.onPermissionRequest(app);
    // The app origin's request stays unanswered until the RECORD_AUDIO runtime permission is
    // decided.
    assertNull(app.answer);
    assertEquals(Manifest.permission.RECORD_AUDIO,
        screen.getLastRequestedPermission().requestedPermissions[0]);
    shell.onRequestPermissionsResult(731, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("grant", app.answer);

    List<Uri[]> chosen = new ArrayList<>();
    ValueCallback<Uri[]> callback = chosen::add;
    PageFileInput params = new PageFileInput();
    assertTrue(chrome.onShowFileChooser(webView, callback, params));
    Intent pick = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    Uri file = Uri.parse("content://docs.test/picked");
    screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, chosen.get(0)[0]);
    // After the WebView moves to another origin, the chooser still returns true but hands the
    // callback null and starts no picker.
    webView.loadUrl("https://other.example/");
    assertTrue(chrome.onShowFileChooser(webView, callback, params));
    assertNull(chosen.get(1));
  }

  @Test
  public void pageScriptLinksAndDownloads() throws Exception {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // The page script is injected only when an app-origin page finishes.
    client.onPageFinished(webView, "https://other.example/");
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    client.onPageFinished(webView, "https://www.app.example/app");
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("navigator,'clipboard'"));

    // Intents naming another package or an explicit component are consumed; neither starts an
    // activity, as the null below shows.
    assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;package=com.other;end"));
    client.shouldOverrideUrlLoading(webView,
        "intent:#Intent;component=xyz.alnodex.ofo/.OfoWebViewFallbackActivity;end");
    assertNull(screen.getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(webView,
        "intent://online?action=disable#Intent;scheme=ofo;end"));
    assertEquals(OnlineActivity.class.getName(), Screens.resolve(screen.getNextStartedActivity()
        .setPackage(null)).getComponent().getClassName());
    // An unresolvable intent loads its browser_fallback_url only when that URL is on the app
    // origin; the other.example fallback is ignored.
    assertTrue(client.shouldOverrideUrlLoading(webView, "intent://none#Intent;scheme=nothing;"
        + "S.browser_fallback_url=https%3A%2F%2Fwww.app.example%2Fhelp;end"));
    assertEquals("https://www.app.example/help", shadowOf(webView).getLastLoadedUrl());
    client.shouldOverrideUrlLoading(webView, "intent://none#Intent;scheme=nothing;"
        + "S.browser_fallback_url=https%3A%2F%2Fother.example%2F;end");
    assertEquals("https://www.app.example/help", shadowOf(webView).getLastLoadedUrl());

    // ofo links go to the system as view intents; /r/ links open CallActivity; other app paths
    // stay in the WebView (false); foreign pages open outside; javascript: URLs are blocked.
    assertTrue(client.shouldOverrideUrlLoading(webView, "ofo://passkey/close"));
    assertEquals("ofo://passkey/close", screen.getNextStartedActivity().getDataString());
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.app.example/r/abc"));
    assertEquals(CallActivity.class.getName(),
        screen.getNextStartedActivity().getComponent().getClassName());
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.app.example/chats"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
    assertEquals("https://other.example/page", screen.getNextStartedActivity().getDataString());
    assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
    assertNull(screen.getNextStartedActivity());

    // Only the APK under /downloads/ is handed to an outside viewer; the PDF starts nothing.
    shadowOf(webView).getDownloadListener().onDownloadStart(
        "https://www.app.example/files/a.pdf", "", "", "application/pdf", 1);
    assertNull(screen.getNextStartedActivity());
    shadowOf(webView).getDownloadListener().onDownloadStart(
        "https://www.app.example/downloads/ofo.apk", "", "", "application/octet-stream", 1);
    assertEquals("https://www.app.example/downloads/ofo.apk",
        screen.getNextStartedActivity().getDataString());
  }
}
