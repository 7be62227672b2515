package xyz.alnodex.ofo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part: resolves intents through the manifest and starts the screens. */
final class Screens {
  /** The intent made explicit for this app's activity that the manifest resolves it to, or null. */
  static Intent resolve(Intent intent) {
    if (intent.getComponent() != null) return intent;
    android.content.Context context = RuntimeEnvironment.getApplication();
    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
    if (info == null || !context.getPackageName().equals(info.activityInfo.packageName)) return null;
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
    return next == null || resolve(next) == null ? null : launch(resolve(next));
  }

  static WebView webView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  static String loadedUrl(Activity activity) {
    WebView view = webView(activity.getWindow().getDecorView());
    return view == null ? null : shadowOf(view).getLastLoadedUrl();
  }
}
