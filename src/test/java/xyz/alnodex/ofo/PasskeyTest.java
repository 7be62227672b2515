package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import host.AppServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PasskeyTest {
  /**
   * 64 lowercase hex characters; an upper-case copy is refused below.
   */
  private static final String CHALLENGE = "0123456789abcdef".repeat(4);
  private static final String VERIFY =
      "ofo://passkey/verify?action=signin&challenge=" + CHALLENGE + "&credential=cred_123";

  private static ActivityController<PasskeyBrowserActivity> open(String link) {
    Intent intent = Screens.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    return Robolectric.buildActivity(PasskeyBrowserActivity.class, intent).setup();
  }

  private static Intent started(String link) {
    Activity screen = open(link).get();
    assertTrue(screen.isFinishing());
    return shadowOf(screen).getNextStartedActivity();
  }

  /** Installs a browser that opens web links and, if asked, provides custom tabs. */
  private static void installBrowser(boolean customTabs) {
    ShadowPackageManager packages =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // The activity is added, marked exported and written back, so intents from this app may start
    // it.
    ActivityInfo main = packages.addActivityIfNotPresent(
        new ComponentName("com.browser", "com.browser.Main"));
    main.exported = true;
    packages.addOrUpdateActivity(main);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addDataScheme("http");
    web.addDataScheme("https");
    packages.addIntentFilterForActivity(new ComponentName("com.browser", main.name), web);
    if (customTabs) {
      ComponentName tabs = new ComponentName("com.browser", "com.browser.Tabs");
      packages.addServiceIfNotPresent(tabs);
      // This service lets custom tabs find a provider; without it, verify falls back to a plain
      // view intent, as the second test shows.
      packages.addIntentFilterForService(tabs,
          new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }
  }

  @Test
  public void verifyInACustomTabThenReturnToTheShell() throws Exception {
    AppServer.start();
    installBrowser(true);
    ActivityController<PasskeyBrowserActivity> controller = open(VERIFY);
    PasskeyBrowserActivity screen = controller.get();
    assertFalse(screen.isFinishing());
    Intent tab = shadowOf(screen).getNextStartedActivity();
    assertEquals("com.browser", tab.getPackage());
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    Uri page = tab.getData();
    // Worked example: source=passkey-browser is put first, action and challenge are kept,
    // transport is added, and credential moves into the fragment.
    assertEquals("https://www.app.example/passkey/verify?source=passkey-browser&action=signin"
        + "&challenge=" + CHALLENGE + "&transport=android-native-1.0.14#credential=cred_123",
        page.toString());
    // While the verify handoff waits, close returns to the shell; once the screen is destroyed,
    // close goes to LauncherActivity.
    assertEquals("/close: the shell while a handoff waits",
        OfoWebViewFallbackActivity.class.getName(),
        started("ofo://passkey/close").getComponent().getClassName());

    // The browser opens the passkey page; the stand-in marks the challenge verified.
    HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
    assertEquals(200, browser.getResponseCode());
    browser.disconnect();
    Intent shell = null;
    // Each round idles the main looper 500 ms and sleeps 50 ms, for at most 100 rounds, until the
    // screen starts the shell.
    for (int i = 0; i < 100 && shell == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(50);
      shell = shadowOf(screen).getNextStartedActivity();
    }
    assertEquals(OfoWebViewFallbackActivity.class.getName(), shell.getComponent().getClassName());
    assertFalse(screen.isFinishing());
    // The screen stays open after starting the shell; it finishes only after a pause and resume,
    // as when the user leaves the tab.
    controller.pause().resume();
    assertTrue(screen.isFinishing());
    controller.destroy();
    assertEquals(LauncherActivity.class.getName(),
        started("ofo://passkey/close").getComponent().getClassName());
  }

  @Test
  public void withoutCustomTabsAndBadLinks() {
    installBrowser(false);
    Intent view = started(VERIFY);
    assertEquals("com.browser", view.getPackage());
    // chooser=1 gives ACTION_CHOOSER, with the app's own two link handlers excluded.
    Intent chooser = started(VERIFY + "&chooser=1");
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    ComponentName[] excluded = chooser.getParcelableArrayExtra(
        Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName.class);
    assertArrayEquals(new String[] {LauncherActivity.class.getName(),
        PasskeyBrowserActivity.class.getName()},
        new String[] {excluded[0].getClassName(), excluded[1].getClassName()});
    // An unknown action or an upper-case challenge starts nothing.
    assertNull(started(VERIFY.replace("signin", "delete")));
    assertNull(started(VERIFY.replace(CHALLENGE, CHALLENGE.toUpperCase())));
  }

  @Test
  public void returnSettingsAndClose() {
    // A 43-character handoff is passed on; "short" is dropped, leaving the bare return URL.
    String handoff = "h".repeat(43);
    Intent back = started("ofo://passkey/return?handoff=" + handoff);
    assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
    assertEquals("https://www.app.example/android/return?handoff=" + handoff, back.getDataString());
    assertEquals("https://www.app.example/android/return",
        started("ofo://passkey/return?handoff=short").getDataString());
    assertEquals(Settings.ACTION_CREDENTIAL_PROVIDER,
        started("ofo://passkey/settings").getAction());
    // With no handoff pending, close opens the app's entry page.
    assertEquals("https://www.app.example/app", started("ofo://passkey/close").getDataString());
  }
}
