package support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Reads what the launcher activity declares in the manifest. */
public abstract class BrowserUtils {
  /** The launcher activity's meta-data, or null when it declares none. */
  public static Bundle getLauncherMetadata(Context context) {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    ComponentName launcher = launch == null ? null : launch.getComponent();
    if (launcher == null) return null;
    try {
      return context.getPackageManager()
          .getActivityInfo(launcher, PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
