package xyz.alnodex.ofo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Locale;

/**
 * Foreground service that keeps a call running while the call screen is in the background, with a
 * partial wake lock.
 */
public final class CallService extends Service {
  private PowerManager.WakeLock wakeLock;

  private Notification buildNotification() {
    // Notification texts are Chinese when the default language starts with "zh", English
    // otherwise.
    boolean chinese = Locale.getDefault().getLanguage().startsWith("zh");
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created only once, so its name keeps the language of that first creation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel("ofo_call") == null) {
      NotificationChannel channel =
          new NotificationChannel(
              "ofo_call", chinese ? "通话中" : "Calls", NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }

    // SINGLE_TOP with REORDER_TO_FRONT brings back the running CallActivity and delivers to
    // onNewIntent instead of creating another.
    Intent callIntent =
        new Intent(this, CallActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request codes 0 and 1 give the tap and hang-up actions separate PendingIntents.
    int mutability = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, callIntent, mutability);
    Intent hangupIntent =
        new Intent(this, CallActivity.class)
            .setAction("xyz.alnodex.ofo.action.HANGUP")
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent hangupPendingIntent =
        PendingIntent.getActivity(this, 1, hangupIntent, mutability);

    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "ofo_call")
            : new Notification.Builder(this);
    builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(chinese ? "OFO 私密通话" : "OFO private call")
        .setContentText(
            chinese ? "通话中 · 端到端加密 · 点按返回通话" : "In call · end-to-end encrypted · tap to return")
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .addAction(
            new Notification.Action.Builder(
                    null, chinese ? "挂断" : "Hang up", hangupPendingIntent)
                .build());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return builder.build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = buildNotification();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // startForeground runs on every start command, since startForegroundService requires it
      // promptly; from API 29 the microphone type is declared.
      startForeground(7301,
          notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(7301, notification);
    }
    // The wake lock is created and acquired once per service instance; later start commands reuse
    // it.
    if (wakeLock == null) {
      wakeLock =
          ((PowerManager) getSystemService(POWER_SERVICE))
              .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ofo:call");
      // Not reference counted, so a single release frees it however often it was acquired.
      wakeLock.setReferenceCounted(false);
      // Held for at most three hours.
      wakeLock.acquire(3 * 60 * 60 * 1000L);
    }
    // The service is not recreated if its process is killed.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Released only if still held, since the three-hour timeout may already have released it.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    wakeLock = null;
    super.onDestroy();
  }
}
