/*
 * Stand-in for Android Browser Helper's WebViewFallbackActivity, which no registry serves here.
 * Only the members the app calls: createLaunchIntent, and an activity whose content is a WebView
 * (JavaScript and DOM storage on) that loads the launch link.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewFallbackActivity extends Activity {
  private static final String KEY_LAUNCH_URI = "launch_uri";

  public static Intent createLaunchIntent(Context context, Uri launchUrl, Bundle launcherMetadata) {
    return new Intent(context, WebViewFallbackActivity.class).putExtra(KEY_LAUNCH_URI, launchUrl);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    setContentView(webView);
    Uri launchUrl = getIntent().getParcelableExtra(KEY_LAUNCH_URI);
    if (launchUrl != null) webView.loadUrl(launchUrl.toString());
  }
}
