package xyz.alnodex.ofo;

import support.BrowserUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;

public class LauncherActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    Intent incoming = getIntent();
    Uri data = incoming.getData();
    // Anything other than https on the app host, the default port, and path /app or
    // /android/return is replaced by the default entry page.
    if (data == null
        || !"https".equals(data.getScheme())
        || !"www.app.example".equals(data.getHost())
        || (data.getPort() != -1 && data.getPort() != 443)
        || (!"/app".equals(data.getPath()) && !"/android/return".equals(data.getPath()))) {
      data = Uri.parse("https://www.app.example/app?source=android");
    }
    // Repeated names keep only their first value, and exactly one ofo_shell=14 is appended; for
    // example ?ofo_shell=3&x=1 becomes ?x=1&ofo_shell=14.
    Uri.Builder builder = data.buildUpon().clearQuery();
    for (String name : data.getQueryParameterNames()) {
      if (!"ofo_shell".equals(name)) {
        builder.appendQueryParameter(name, data.getQueryParameter(name));
      }
    }
    builder.appendQueryParameter("ofo_shell", "14");
    Intent fallback = WebViewFallbackActivity.createLaunchIntent(
        this, builder.build(), BrowserUtils.getLauncherMetadata(this));
    // The launch intent is redirected to this app's own fallback activity class.
    fallback.setClass(this, OfoWebViewFallbackActivity.class);
    startActivity(fallback);
    finish();
  }
}
