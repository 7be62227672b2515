/*
 * Checks, under Robolectric, which page the launcher's web shell loads for app links, the launcher
 * icon and foreign links. shellUrl launches an intent, expects LauncherActivity to finish and
 * start OfoWebViewFallbackActivity, then reads the URL that screen's WebView loaded. direct skips
 * manifest resolution, so links the manifest would never route still reach LauncherActivity.
 */
package xyz.alnodex.ofo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  /**
   * The page loaded whenever the link is not an accepted app link.
   */
  private static final String ENTRY = "https://www.app.example/app?source=android&ofo_shell=14";

  private static String shellUrl(Intent intent) throws Exception {
    Activity launcher = Screens.launch(intent);
    assertTrue(launcher.isFinishing());
    Activity shell = Screens.next(launcher);
    assertTrue(shell instanceof OfoWebViewFallbackActivity);
    return Screens.loadedUrl(shell);
  }

  private static Intent direct(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
  }

  @Test
  public void appLinkOpensTheShellCleaned() throws Exception {
    Intent link = Screens.resolve(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.app.example/android/return?ofo_shell=3&handoff=a&handoff=b&x=1")));
    assertEquals(LauncherActivity.class.getName(), link.getComponent().getClassName());
    // Worked example: ofo_shell=3 is dropped, only the first handoff is kept, x=1 stays, and
    // ofo_shell=14 goes last.
    assertEquals("https://www.app.example/android/return?handoff=a&x=1&ofo_shell=14",
        shellUrl(link));
  }

  @Test
  public void launcherIconAndForeignLinksOpenTheEntryPage() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    assertEquals(ENTRY, shellUrl(Screens.resolve(
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))));
    // Each link differs from an accepted app link in host, path, scheme or port.
    for (String link : new String[] {"https://other.example/app?x=1",
        "https://www.app.example/settings", "http://www.app.example/app",
        "https://www.app.example:8443/app"}) {
      assertEquals(link, ENTRY, shellUrl(direct(link)));
    }
  }
}
