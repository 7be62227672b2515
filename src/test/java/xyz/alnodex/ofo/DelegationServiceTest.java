/*
 * Checks that DelegationService answers the trusted-web-activity binder only for the browser whose
 * token it stored. The test installs a browser package with one signature, maps uid 0 to it and
 * uid 1 to another package, and stores a token for the browser. It then calls the service through
 * a connection built on the service's binder.
 */
package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
  @Test
  public void answersTheStoredBrowserThroughItsBinderOnly() throws Exception {
    var app = RuntimeEnvironment.getApplication();
    var packages = shadowOf(app.getPackageManager());
    Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
        .setPackage(app.getPackageName());
    // The bind action, scoped to this package, must resolve to DelegationService, the way a
    // browser would look it up.
    assertEquals(DelegationService.class.getName(),
        app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
    PackageInfo browserPackage = new PackageInfo();
    browserPackage.packageName = "com.browser";
    browserPackage.signingInfo = new SigningInfo();
    shadowOf(browserPackage.signingInfo).setSignatures(new Signature[] {new Signature("0a0b0c")});
    packages.installPackage(browserPackage);
    packages.setPackagesForUid(0, "com.browser");
    packages.setPackagesForUid(1, "com.other");
    DelegationService service =
        Robolectric.buildService(DelegationService.class, bind).create().get();
    service.getTokenStore().store(Token.create("com.browser", app.getPackageManager()));

    // The connection class has no public constructor, so its first declared constructor is opened
    // by reflection and given the service's binder and a null second argument.
    var connect = TrustedWebActivityServiceConnection.class.getDeclaredConstructors()[0];
    connect.setAccessible(true);
    var browser = (TrustedWebActivityServiceConnection) connect.newInstance(
        ITrustedWebActivityService.Stub.asInterface(service.onBind(bind)), null);
    // The calling uid decides the answer: uid 1 belongs to another package and gets a
    // SecurityException, while uid 0 matches the stored token.
    ShadowBinder.setCallingUid(1);
    assertThrows(SecurityException.class, () -> browser.areNotificationsEnabled("Updates"));
    ShadowBinder.setCallingUid(0);
    assertTrue(browser.areNotificationsEnabled("Updates"));
    assertTrue(browser.notify("site", 3, new Notification.Builder(app, "site").build(), "Updates"));
    var manager = shadowOf(app.getSystemService(NotificationManager.class));
    assertNotNull(manager.getNotification("site", 3));
    browser.cancel("site", 3);
    // After cancel, the notification posted with tag site and id 3 is gone and none remain.
    assertEquals(0, manager.size());
  }
}
