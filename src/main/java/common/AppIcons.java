package common;

/** Icons shared by the app's notifications. */
public abstract class AppIcons {
  public static final int notificationIcon = xyz.alnodex.ofo.R.drawable.ic_notification;
}
