package xyz.alnodex.ofo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.ShadowWebViewCompat;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Does the host's part: resolves intents through the manifest and starts the screens. */
final class Screens {
  /** The intent made explicit for this app's activity that the manifest resolves it to, or null. */
  static Intent resolve(Intent intent) {
    if (intent.getComponent() != null) return intent;
    android.content.Context context = RuntimeEnvironment.getApplication();
    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
    if (info == null || !context.getPackageName().equals(info.activityInfo.packageName)) {
      return null;
    }
    return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
  }

  static Activity launch(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Starts the activity that the given activity started last, if any. */
  static Activity next(Activity activity) throws ClassNotFoundException {
    Intent next = shadowOf(activity).getNextStartedActivity();
    Intent target = next == null ? null : resolve(next);
    return target == null ? null : launch(target);
  }

  static WebView webView(Activity activity) {
    return find(activity.getWindow().getDecorView());
  }

  private static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = find(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /** A fresh software keystore and an enrolled fingerprint sensor. */
  static void fingerprintReady() {
    host.AndroidKeyStoreProvider.install();
    ShadowFingerprintManager sensor = (ShadowFingerprintManager) Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    sensor.setIsHardwareDetected(true);
    sensor.setDefaultFingerprints(1);
  }

  /** The shell as the launcher opens it. */
  static ActivityController<OfoWebViewFallbackActivity> shellController() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    Activity launcher = launch(resolve(
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    return Robolectric.buildActivity(OfoWebViewFallbackActivity.class,
        shadowOf(launcher).getNextStartedActivity()).setup();
  }

  static OfoWebViewFallbackActivity shell() throws Exception {
    return shellController().get();
  }

  /** Posts a request on the shell's OFOApp channel as the app's page does; returns its replies. */
  static List<String> post(String action, String value) throws JSONException {
    return ShadowWebViewCompat.post("OFOApp",
        new JSONObject().put("id", 7).put("action", action).put("value", value).toString(),
        "https://www.app.example", true);
  }

  /** The one reply to a request, after the main looper has run what it posted. */
  static JSONObject ask(String action, String value) throws JSONException {
    List<String> replies = post(action, value);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(replies.toString(), 1, replies.size());
    JSONObject reply = new JSONObject(replies.get(0));
    assertEquals(7, reply.getInt("id"));
    return reply;
  }

  static String loadedUrl(Activity activity) {
    WebView view = webView(activity);
    return view == null ? null : shadowOf(view).getLastLoadedUrl();
  }
}
