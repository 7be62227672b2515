package xyz.alnodex.ofo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: mvn -B test -Dtest=Start [-Dlink=...]. Opens the launcher, or the given link through
 * the manifest's intent filters, follows each screen it starts and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    host.AndroidKeyStoreProvider.install();
    host.AppServer.start();
    String link = System.getProperty("link", "");
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent intent = link.isEmpty()
        ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    Intent resolved = Screens.resolve(intent);
    if (resolved == null) {
      System.out.println("No screen of this app opens " + link);
      return;
    }
    for (Activity screen = Screens.launch(resolved); screen != null;
        screen = Screens.next(screen)) {
      String url = Screens.loadedUrl(screen);
      System.out.println("Screen: " + screen.getClass().getSimpleName()
          + (url == null ? "" : " loads " + url));
    }
  }
}
