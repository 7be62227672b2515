package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
  @Test
  public void keepsTheVerifiedBrowserAndNotifiesForIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager packages = app.getPackageManager();
    Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
        .setPackage(app.getPackageName());
    assertEquals(DelegationService.class.getName(),
        packages.resolveService(bind, 0).serviceInfo.name);
    PackageInfo browser = new PackageInfo();
    browser.packageName = "com.browser";
    browser.applicationInfo = new ApplicationInfo();
    browser.applicationInfo.packageName = "com.browser";
    browser.signingInfo = new SigningInfo();
    shadowOf(browser.signingInfo).setSignatures(new Signature[] {new Signature("0a0b0c")});
    shadowOf(packages).installPackage(browser);
    Token token = Token.create("com.browser", packages);

    ServiceController<DelegationService> first =
        Robolectric.buildService(DelegationService.class, bind).create();
    first.get().getTokenStore().store(token);
    first.destroy();
    DelegationService service =
        Robolectric.buildService(DelegationService.class, bind).create().get();
    assertArrayEquals(token.serialize(), service.getTokenStore().load().serialize());

    assertTrue(service.onAreNotificationsEnabled("Updates"));
    Notification notification = new Notification.Builder(app, "site")
        .setSmallIcon(common.AppIcons.notificationIcon).setContentTitle("New message").build();
    assertTrue(service.onNotifyNotificationWithChannel("site", 3, notification, "Updates"));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals("New message", shadowOf(manager).getNotification("site", 3)
        .extras.getString(Notification.EXTRA_TITLE));
    service.onCancelNotification("site", 3);
    assertEquals(0, shadowOf(manager).size());
  }
}
