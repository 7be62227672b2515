/*
 * Handles deep links by their path: /verify opens a passkey verification page in a browser,
 * /return and /close route back into LauncherActivity or a fallback, and /settings opens
 * credential settings. Most paths finish the activity at once. A /verify that opens a Custom Tab
 * instead keeps the activity alive, stores the challenge and polls the server once a second on a
 * worker thread, opening OfoWebViewFallbackActivity when the handoff is ready. The static
 * handoffPending flag lets a later /close in another instance of this activity see that a handoff
 * is running.
 */
package xyz.alnodex.ofo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public final class PasskeyBrowserActivity extends Activity {
  /**
   * Example challenge: 64 lowercase hex characters; any uppercase letter or other length is
   * rejected.
   */
  private static final Pattern challengePattern = Pattern.compile("^[a-f0-9]{64}$");
  private static final Pattern handoffPattern = Pattern.compile("^[A-Za-z0-9_-]{43}$");
  private static final Pattern credentialPattern = Pattern.compile("^[A-Za-z0-9_-]{8,2048}$");
  /**
   * Shared across instances of this activity, so returnToApp in a new instance can see an ongoing
   * handoff.
   */
  private static volatile boolean handoffPending;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set after the first resume that has a pending challenge; the next resume means the user came
   * back from the tab.
   */
  private boolean wasPending;
  private String pendingChallenge;
  private long handoffStartMillis;
  private volatile boolean destroyed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri uri = getIntent().getData();
    String path = uri == null ? "" : String.valueOf(uri.getPath());
    try {
      if (path.startsWith("/verify")) {
        handleVerify(uri);
      } else if (path.startsWith("/return")) {
        handleReturn(uri);
      } else if (path.startsWith("/settings")) {
        openSettings();
      } else if (path.startsWith("/close")) {
        returnToApp();
      }
    } finally {
      // Finishes unless tryCustomTab stored a challenge, even when a handler throws.
      if (pendingChallenge == null) finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first resume after launching the tab only arms wasPending; the second one finishes the
    // activity.
    if (pendingChallenge != null && wasPending) finish();
    wasPending = pendingChallenge != null;
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    // Clears the shared flag only when this instance set it.
    if (pendingChallenge != null) handoffPending = false;
    // Removes pending poll callbacks; a worker thread already running checks destroyed before it
    // acts.
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void handleVerify(Uri source) {
    String action = source.getQueryParameter("action");
    String challenge = source.getQueryParameter("challenge");
    // Returns without opening anything unless the action is signin or link and the challenge is
    // well formed.
    if (!("signin".equals(action) || "link".equals(action))
        || challenge == null
        || !challengePattern.matcher(challenge).matches()) return;
    boolean forceChooser = "1".equals(source.getQueryParameter("chooser"));
    String credentialId = source.getQueryParameter("credential");
    Uri.Builder target = new Uri.Builder()
        .scheme("https")
        .authority("www.app.example")
        .path("/passkey/verify")
        .appendQueryParameter("source", "passkey-browser")
        .appendQueryParameter("action", action)
        .appendQueryParameter("challenge", challenge)
        .appendQueryParameter("transport", "android-native-1.0.14");
    if (credentialId != null && credentialPattern.matcher(credentialId).matches()) {
      // The credential goes in the fragment, which browsers do not send to the server; an invalid
      // credential is simply left out.
      target.encodedFragment("credential=" + credentialId);
    }
    Uri targetUri = target.build();

    // A Custom Tab is tried first unless chooser=1 forces the chooser.
    if (!forceChooser && tryCustomTab(targetUri, challenge)) return;

    Intent targetIntent = new Intent(Intent.ACTION_VIEW, targetUri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (forceChooser) {
      startActivity(createChooserExcludingSelf(targetIntent));
      return;
    }

    String browserPackage = findBrowserPackage();
    if (browserPackage == null) {
      startActivity(createChooserExcludingSelf(targetIntent));
      return;
    }

    // Pins the intent to one external browser so this app cannot catch the link itself.
    targetIntent.setPackage(browserPackage);
    try {
      startActivity(targetIntent);
    } catch (ActivityNotFoundException e) {
      targetIntent.setPackage(null);
      // If that browser cannot take the intent, the code falls back to an unpinned chooser.
      startActivity(createChooserExcludingSelf(targetIntent));
    }
  }

  private void handleReturn(Uri source) {
    String handoff = source.getQueryParameter("handoff");
    Uri.Builder builder = new Uri.Builder()
        .scheme("https")
        .authority("www.app.example")
        .path("/android/return");
    // An invalid or missing handoff is dropped, but the return page is still opened.
    if (handoff != null && handoffPattern.matcher(handoff).matches()) {
      builder.appendQueryParameter("handoff", handoff);
    }
    Intent target = new Intent(Intent.ACTION_VIEW, builder.build())
        .setClass(this, LauncherActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(target);
  }

  private boolean tryCustomTab(Uri target, String challenge) {
    String customTabPackage = null;
    try {
      // Asks for any Custom Tabs provider; a null result or an error means no tab, and the caller
      // falls back to other launch paths.
      customTabPackage = CustomTabsClient.getPackageName(this, null);
    } catch (RuntimeException ignored) {}
    if (customTabPackage == null) return false;

    CustomTabsIntent tab = new CustomTabsIntent.Builder().setShowTitle(true).setUrlBarHidingEnabled(true).build();
    tab.intent.setPackage(customTabPackage);
    try {
      tab.launchUrl(this, target);
    } catch (ActivityNotFoundException e) {
      return false;
    }

    pendingChallenge = challenge;
    handoffPending = true;
    handoffStartMillis = System.currentTimeMillis();
    // Polling starts only after the tab launched successfully.
    mainHandler.postDelayed(this::pollHandoffReady, 1000);
    return true;
  }

  // Polls the server once a second (for up to five minutes) until the handoff is ready.
  private void pollHandoffReady() {
    // The time limit is checked only when a poll starts. Each step waits one second plus the
    // request time, so checks can be further apart than a second.
    if (destroyed || System.currentTimeMillis() - handoffStartMillis > 5 * 60 * 1000) return;
    String challenge = pendingChallenge;
    // The request runs off the main thread; its result is posted back there before any UI is
    // touched.
    new Thread(() -> {
      boolean ready = isHandoffReady(challenge);
      mainHandler.post(() -> {
        if (destroyed) return;
        if (ready) openFallback();
        else mainHandler.postDelayed(this::pollHandoffReady, 1000);
      });
    }, "ofo-passkey-ready").start();
  }

  private static boolean isHandoffReady(String challenge) {
    HttpURLConnection connection = null;
    try {
      // The challenge has already matched the hex pattern, so it needs no URL escaping.
      URL url = new URL("https://www.app.example/api/auth/handoff/ready?challenge=" + challenge);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setUseCaches(false);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
      try (InputStream input = connection.getInputStream()) {
        byte[] bytes = new byte[256];
        // Only the first read, of at most 256 bytes, is checked, and only the compact form
        // "ready":true counts.
        int read = input.read(bytes);
        return read > 0 && new String(bytes, 0, read, StandardCharsets.UTF_8)
            .contains("\"ready\":true");
      }
    } catch (Exception ignored) {
      // Any network or parse failure counts as not ready, so polling simply continues.
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void returnToApp() {
    // While a handoff is pending, /close goes to the fallback activity instead of the app page.
    if (handoffPending) {
      openFallback();
      return;
    }
    Intent returnIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.app.example/app"))
        .setClass(this, LauncherActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(returnIntent);
  }

  private void openFallback() {
    try {
      startActivity(
          new Intent(this, OfoWebViewFallbackActivity.class)
              .addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    } catch (RuntimeException ignored) {}
  }

  private Intent createChooserExcludingSelf(Intent targetIntent) {
    Intent chooser = Intent.createChooser(targetIntent, null)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Excludes both of this app's link handlers from the chooser, so the link cannot loop back
      // here; this extra only exists from API 24.
      chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[] {
          new ComponentName(this, LauncherActivity.class),
          new ComponentName(this, PasskeyBrowserActivity.class)
      });
    }
    return chooser;
  }

  private void openSettings() {
    // On API 34 and above, opens credential provider settings; otherwise, and if that screen
    // cannot open, general settings, and finally a toast.
    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? new Intent(Settings.ACTION_CREDENTIAL_PROVIDER)
        : new Intent(Settings.ACTION_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      try {
        startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException fallback) {
        Toast.makeText(this, "Please open Settings > Passwords and passkeys.", Toast.LENGTH_LONG).show();
      }
    }
  }

  private String findBrowserPackage() {
    PackageManager pm = getPackageManager();
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    // The default resolution may be this app or the system resolver, whose package is "android";
    // in that case the full list is scanned instead.
    ResolveInfo defaultBrowser = pm.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
    if (isExternalBrowser(defaultBrowser)) return defaultBrowser.activityInfo.packageName;

    List<ResolveInfo> browsers = pm.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo browser : browsers) {
      if (isExternalBrowser(browser)) return browser.activityInfo.packageName;
    }
    return null;
  }

  private boolean isExternalBrowser(ResolveInfo browser) {
    return browser != null
        && browser.activityInfo != null
        && browser.activityInfo.exported
        && !getPackageName().equals(browser.activityInfo.packageName)
        && !"android".equals(browser.activityInfo.packageName);
  }
}
