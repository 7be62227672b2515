/*
 * Exercises CallActivity and CallService: which links open the call page, the microphone
 * permission step, the foreground service, audio mode, route and volume during a call, hang-up and
 * back handling, and the page's navigation and permission rules. The page bridge is called through
 * reflection, as page script would call it, and the main looper is idled after each call so posted
 * work finishes. setUp gives every test granted permissions, a speaker and an earpiece as
 * communication devices, and a voice stream whose maximum volume is 7.
 */
package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.PageNavigation;
import host.PagePermissionRequest;
import host.ShadowPictureInPictureRefused;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  private static final String ROOM = "https://www.app.example/r/abc";
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private final AudioDeviceInfo speaker =
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
  private final AudioDeviceInfo earpiece =
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();

  @Before
  public void setUp() {
    shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker, earpiece));
    shadowOf(audio).setStreamMaxVolume(7);
  }

  private static ActivityController<CallActivity> open(String link) {
    Intent intent = Screens.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    return Robolectric.buildActivity(CallActivity.class, intent).setup();
  }

  /** Calls the page's OFOCall bridge as the page's script does. */
  private static Object page(CallActivity call, String name, Object... args) throws Exception {
    Object bridge = shadowOf(Screens.webView(call)).getJavascriptInterface("OFOCall");
    // The first public method with a matching name is called, so overloads are not told apart; an
    // unknown name throws NoSuchMethodException.
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        Object result = method.invoke(bridge, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void callLinksOpenTheCallPageAndOthersClose() {
    assertEquals(ROOM, Screens.loadedUrl(open(ROOM).get()));
    // A call deep link carries the encoded room address in its url parameter, and that address
    // loads unchanged.
    assertEquals(ROOM, Screens.loadedUrl(open("ofo://call?url=" + Uri.encode(ROOM)).get()));
    // Links to another host, or to the room path with no room id, make the activity finish
    // instead.
    for (String elsewhere : new String[] {"https://other.example/r/abc", "https://www.app.example/r"}) {
      assertTrue(open("ofo://call?url=" + Uri.encode(elsewhere)).get().isFinishing());
    }

    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    CallActivity call = open(ROOM).get();
    // Without the microphone the page waits for the permission answer; request code 41 then loads
    // it even when the answer is a denial.
    assertNull(Screens.loadedUrl(call));
    assertEquals(Manifest.permission.RECORD_AUDIO,
        shadowOf(call).getLastRequestedPermission().requestedPermissions[0]);
    call.onRequestPermissionsResult(41, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(ROOM, Screens.loadedUrl(call));
  }

  @Test
  @Config(shadows = ShadowPictureInPictureRefused.class)
  public void inCallServiceAudioHangUpAndBack() throws Exception {
    // Mode and volume are set before the call so the test can see what joining changes and what
    // leaving restores.
    audio.setMode(AudioManager.MODE_RINGTONE);
    shadowOf(audio).setStreamVolume(1);
    ActivityController<CallActivity> controller = open(ROOM);
    CallActivity call = controller.get();
    page(call, "setInCall", true);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), started.getComponent().getClassName());
    CallService service =
        Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("OFO private call", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hang up", notification.actions[0].title.toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(speaker, audio.getCommunicationDevice());
    // Joining raised the voice volume from 1 to 5 of 7 and routed audio to the speaker.
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

    shadowOf(audio).setStreamVolume(6);
    assertEquals(true, page(call, "setAudioRoute", "earpiece"));
    assertEquals("earpiece", page(call, "getAudioRoute"));
    assertEquals(earpiece, audio.getCommunicationDevice());
    // Switching to the earpiece left a volume of 6 as it was. A route with no matching device,
    // such as bluetooth, is refused and the route stays the same.
    assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    assertEquals(false, page(call, "setAudioRoute", "bluetooth"));
    assertEquals("earpiece", page(call, "getAudioRoute"));

    // The Hang up action's saved intent is delivered as a new intent, and the activity tells the
    // page by dispatching a DOM event.
    controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
    assertEquals("window.dispatchEvent(new Event('ofo-native-hangup'))",
        shadowOf(Screens.webView(call)).getLastEvaluatedJavascript());

    // During a call, back never finishes the activity. Without picture-in-picture it moves the
    // task back, and with the feature reported and the test's picture-in-picture shadow installed
    // it still stays open.
    call.onBackPressed();
    assertFalse(call.isFinishing());
    assertTrue(shadowOf(call).isTaskMovedToBack());
    shadowOf(app.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    call.onBackPressed();
    assertFalse(call.isFinishing());

    page(call, "setInCall", false);
    // Leaving the call stops CallService and restores the ringtone mode set at the start; after
    // that, back finishes the activity normally.
    assertEquals(CallService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    call.onBackPressed();
    assertTrue(call.isFinishing());
  }

  @Test
  public void pageHandlingAndNoLockDuringACall() throws Exception {
    ActivityController<CallActivity> controller = open(ROOM);
    CallActivity call = controller.get();
    WebView view = Screens.webView(call);
    PagePermissionRequest other = new PagePermissionRequest("https://other.example");
    shadowOf(view).getWebChromeClient().onPermissionRequest(other);
    // Page permission requests are granted only to the app's own origin.
    assertEquals("deny", other.answer);
    PagePermissionRequest own = new PagePermissionRequest("https://www.app.example");
    shadowOf(view).getWebChromeClient().onPermissionRequest(own);
    assertEquals("grant", own.answer);

    WebViewClient client = shadowOf(view).getWebViewClient();
    // Room pages on the same site load in place, while other hosts go to a started view intent and
    // are not loaded here.
    assertFalse(client.shouldOverrideUrlLoading(view,
        new PageNavigation("https://www.app.example/r/next")));
    assertTrue(client.shouldOverrideUrlLoading(view,
        new PageNavigation("https://other.example/x")));
    assertEquals("https://other.example/x",
        shadowOf(call).getNextStartedActivity().getDataString());

    Screens.fingerprintReady();
    Object[] enabled = new Object[1];
    // Biometric unlock is switched on first so that the 31 s in the background would normally lock
    // the screen; during a call the content stays visible.
    BiometricSessionGate.enableUnlock(call, "a.b", (value, error) -> enabled[0] = value);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Boolean.TRUE, enabled[0]);
    page(call, "setInCall", true);
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    controller.restart().resume();
    assertEquals(View.VISIBLE, call.findViewById(android.R.id.content).getVisibility());
    page(call, "setInCall", false);

    // After the call, a non-room page of the site is not loaded here: the launcher activity starts
    // and the call screen finishes.
    assertTrue(client.shouldOverrideUrlLoading(view,
        new PageNavigation("https://www.app.example/chats")));
    Intent launcher = shadowOf(call).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
    assertTrue(call.isFinishing());
  }
}
