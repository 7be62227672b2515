/*
 * Runs a foreground service that keeps asking the server for the next incoming call while a token
 * is saved, and posts each valid call link as a high-priority call notification. The saved token
 * acts as the on/off switch: launch starts the service only when the token exists, the worker
 * rereads it before every request, and disableService removes it and stops the service. One
 * background thread does the polling. onDestroy clears the worker field that each loop check
 * compares against, which ends that thread.
 */
package xyz.alnodex.ofo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OFO Online: a foreground service that keeps the user reachable. With the saved token it waits
 * on the server for incoming calls and shows each as a call notification.
 */
public final class OnlineService extends Service {
  /**
   * Accepts 16 to 512 characters drawn from letters, digits, underscore and hyphen, and the
   * anchors force the whole string to match; a 15-character token fails.
   */
  static final Pattern tokenPattern = Pattern.compile("^[A-Za-z0-9_-]{16,512}$");
  private static volatile boolean running;
  /**
   * Names the one live polling thread; waitForCalls exits once this field no longer points at it.
   */
  private volatile Thread worker;

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("ofo_online", Context.MODE_PRIVATE);
  }

  static void saveToken(Context context, String token) {
    getPrefs(context).edit().putString("token", token).commit();
  }

  /** Starts the service only while a token is saved; callers catch its RuntimeException. */
  static void launch(Context context) {
    if (getPrefs(context).getString("token", null) == null) {
      return;
    }
    Intent service = new Intent(context, OnlineService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(service);
    } else {
      context.startService(service);
    }
  }

  static void disableService(Context context) {
    // The token is removed before the service stops, so launch and the worker's next pass both see
    // the service as off.
    getPrefs(context).edit().remove("token").commit();
    context.stopService(new Intent(context, OnlineService.class));
  }

  static boolean isBatteryUnrestricted(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
  }

  static JSONObject buildStatus(Context context) throws JSONException {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // enabled follows the saved token and running follows whether a service instance exists, so
    // the two can differ, for example just after saveToken and before the service starts.
    return new JSONObject()
        .put("enabled", getPrefs(context).getString("token", null) != null)
        .put("running", running)
        .put("notifications", manager.areNotificationsEnabled())
        .put("batteryUnrestricted", isBatteryUnrestricted(context));
  }

  /** Shows the incoming-call notification once; tapping it opens the app. */
  static boolean sendTestCall(Context context) {
    return showIncomingCall(context, new Intent(context, LauncherActivity.class), 1);
  }

  private static boolean showIncomingCall(Context context, Intent target, int requestCode) {
    boolean chinese = Locale.getDefault().getLanguage().startsWith("zh");
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (!manager.areNotificationsEnabled()) {
      return false;
    }
    // On Android 8 and later the high-importance channel is created once; later calls find it and
    // skip creation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel("ofo_incoming") == null) {
      manager.createNotificationChannel(new NotificationChannel(
          "ofo_incoming", chinese ? "来电" : "Incoming calls",
          NotificationManager.IMPORTANCE_HIGH));
    }
    // Distinct request codes, 1 for the test call and 2 for real calls, keep the two
    // PendingIntents apart; FLAG_IMMUTABLE sets the mutability that Android 12 and later demand.
    PendingIntent open = PendingIntent.getActivity(context, requestCode,
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, "ofo_incoming")
            : new Notification.Builder(context);
    // The same PendingIntent serves as the tap action and the full-screen intent, so the call
    // screen can open directly, and auto-cancel removes the notification once it is tapped.
    builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(chinese ? "OFO 来电" : "Incoming OFO call")
        .setContentText(chinese ? "点按接听" : "Tap to answer")
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
    try {
      // A fixed id means each new incoming call replaces the previous call notification instead of
      // adding another.
      manager.notify(7303, builder.build());
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private Notification buildNotification() {
    // Same language rule as CallService.
    boolean chinese = Locale.getDefault().getLanguage().startsWith("zh");
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel("ofo_online") == null) {
      NotificationChannel channel = new NotificationChannel(
          "ofo_online", "OFO Online", NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, LauncherActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "ofo_online")
            : new Notification.Builder(this);
    return builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("OFO Online")
        .setContentText(chinese ? "在线 · 可接听来电" : "Online · reachable for calls")
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = buildNotification();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // startForeground runs on every start, as a startForegroundService call requires, and
      // Android 14 and later also receive the foreground service type.
      startForeground(7302, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(7302, notification);
    }
    // One worker per service instance, however often the service is started.
    if (worker == null) {
      worker = new Thread(this::waitForCalls, "ofo-online");
      worker.start();
    }
    // START_STICKY asks the system to recreate the service after it is killed; the intent is never
    // read, so a redelivered null intent does no harm.
    return START_STICKY;
  }

  // Asks the server for the next call until the service ends; the server may hold each request
  // open until a call comes.
  private void waitForCalls() {
    while (worker == Thread.currentThread()) {
      // Rereading the token on each pass lets disableService or a new saveToken take effect at the
      // next request.
      String token = getPrefs(this).getString("token", null);
      if (token == null) {
        stopSelf();
        return;
      }
      int code = -1;
      String call = null;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL("https://www.app.example/api/online/poll")
            .openConnection();
        // Connecting may take up to 10 s, and the read waits up to 60 s so the server can hold the
        // request open.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
          // With a null default, optString returns null when the body has no call field, and that
          // counts as no call.
          call = new JSONObject(readText(connection.getInputStream())).optString("call", null);
        }
      } catch (Exception ignored) {
        code = -1;
      } finally {
        if (connection != null) connection.disconnect();
      }
      // The request can outlast onDestroy, so ownership is checked again before the result is
      // acted on.
      if (worker != Thread.currentThread()) {
        return;
      }
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
        // The server refused the token, so OFO Online turns itself off.
        disableService(this);
        return;
      }
      // Only links that CallActivity.isCallUrl accepts are shown. For example, status 500 or a
      // failed request waits 5 s before the next try, while 200 without a call, or 204, polls
      // again at once.
      if (call != null && CallActivity.isCallUrl(Uri.parse(call))) {
        showIncomingCall(this, new Intent(Intent.ACTION_VIEW, Uri.parse(call))
            .setClass(this, CallActivity.class), 2);
      } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  private static String readText(InputStream input) throws IOException {
    try (InputStream in = input) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Reading stops at end of stream or once 16384 bytes are held. The size check runs after
      // each read, so the chunk that crosses the limit is dropped, and the body holds at most
      // 16383 + 1024 = 17407 bytes.
      for (int read; (read = in.read(buffer)) > 0 && bytes.size() < 16384; ) {
        bytes.write(buffer, 0, read);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    running = false;
    // worker is cleared before the interrupt so the thread's ownership checks fail, and the
    // interrupt cuts short the 5 s pause.
    Thread ended = worker;
    worker = null;
    if (ended != null) ended.interrupt();
    super.onDestroy();
  }
}
