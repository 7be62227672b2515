package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import host.AppServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);

  @Before
  public void setUp() throws Exception {
    AppServer.start();
    shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Resolves the link through the manifest and launches the matching activity; an unresolved link
   * gives a null intent, and launch then fails on it.
   */
  private void open(String link) throws Exception {
    Screens.launch(Screens.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
  }

  private boolean enabled() throws Exception {
    return OnlineService.buildStatus(app).getBoolean("enabled");
  }

  /**
   * Polls up to 100 times at 100 ms, about ten seconds, because the ring can be posted after the
   * triggering call returns. Gives null if it never appears.
   */
  private Notification waitForNotification(int id) throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    for (int i = 0; i < 100 && shadowOf(manager).getNotification(id) == null; i++) {
      Thread.sleep(100);
    }
    return shadowOf(manager).getNotification(id);
  }

  @Test
  public void enabledLinkStartsTheServiceAndQueuedCallsRing() throws Exception {
    String token = AppServer.issueToken();
    String call = "https://www.app.example/r/room-1";
    assertTrue(AppServer.queueCall(token, call));
    // The shadow only records that the service was started, so the test builds and starts it
    // itself from that intent.
    open("ofo://online?action=enable&token=" + token);
    Intent started = shadowApp.getNextStartedService();
    assertEquals(OnlineService.class.getName(), started.getComponent().getClassName());
    // startCommand(0, 1) passes flags 0 and start id 1.
    ServiceController<OnlineService> service =
        Robolectric.buildService(OnlineService.class, started).create().startCommand(0, 1);
    assertEquals("OFO Online", shadowOf(service.get()).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TITLE));
    assertTrue(OnlineService.buildStatus(app).getBoolean("running"));

    Notification ring = waitForNotification(7303);
    assertEquals(Notification.CATEGORY_CALL, ring.category);
    assertNotNull(ring.fullScreenIntent);
    Intent answer = shadowOf(ring.contentIntent).getSavedIntent();
    assertEquals(CallActivity.class.getName(), answer.getComponent().getClassName());
    // Answering opens CallActivity with the queued room link as its data.
    assertEquals(call, answer.getDataString());
    service.destroy();
    assertFalse(OnlineService.buildStatus(app).getBoolean("running"));
  }

  @Test
  public void refusedTokenDisablesTheService() throws Exception {
    // The token passes the format check, so enabled is saved before the server gets to refuse it.
    open("ofo://online?action=enable&token=NeverIssuedByTheServer0123");
    assertTrue(enabled());
    Robolectric.buildService(OnlineService.class, shadowApp.getNextStartedService())
        .create().startCommand(0, 1);
    // Waits up to about five seconds for the service to clear the enabled flag after the refusal.
    for (int i = 0; i < 100 && enabled(); i++) Thread.sleep(100);
    assertFalse(enabled());
    assertEquals(OnlineService.class.getName(),
        shadowApp.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void disableStopsAndMalformedTokensChangeNothing() throws Exception {
    // A malformed token saves nothing and starts no service.
    open("ofo://online?action=enable&token=short");
    assertFalse(enabled());
    assertNull(shadowApp.getNextStartedService());
    // Stores an issued token straight through OnlineService, not through a link, before the
    // disable link is opened.
    OnlineService.saveToken(app, AppServer.issueToken());
    open("ofo://online?action=disable");
    assertFalse(enabled());
    assertEquals(OnlineService.class.getName(),
        shadowApp.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void shellChannelDrivesOnline() throws Exception {
    // Denied first, so onlineEnable must ask for the permission before it can answer.
    shadowApp.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    OfoWebViewFallbackActivity shell = Screens.shell();
    JSONObject status = Screens.ask("onlineStatus", "").getJSONObject("value");
    assertFalse(status.getBoolean("enabled"));

    // post returns a live reply list; it stays empty until the permission result arrives.
    java.util.List<String> replies = Screens.post("onlineEnable", AppServer.issueToken());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(shell).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(replies.isEmpty());
    shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Simulates the user granting; the shell then completes the pending onlineEnable and replies.
    shell.onRequestPermissionsResult(734,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Idling the main looper runs the reply the shell posted.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertTrue(new JSONObject(replies.get(0)).getJSONObject("value").getBoolean("enabled"));
    assertEquals(OnlineService.class.getName(),
        shadowApp.getNextStartedService().getComponent().getClassName());

    JSONObject test = Screens.ask("onlineTest", "").getJSONObject("value");
    assertTrue(test.getBoolean("testShown"));
    // Unlike a queued call, the test ring's content intent opens LauncherActivity, not
    // CallActivity.
    assertEquals(LauncherActivity.class.getName(), shadowOf(waitForNotification(7303).contentIntent)
        .getSavedIntent().getComponent().getClassName());
    assertFalse(Screens.ask("onlineDisable", "").getJSONObject("value").getBoolean("enabled"));
    // A malformed token yields an error reply instead of a value.
    assertTrue(Screens.ask("onlineEnable", "not a token").has("error"));
  }
}
