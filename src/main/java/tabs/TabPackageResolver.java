package tabs;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.List;

/** Finds the browser package that provides custom tabs, preferring the given packages. */
public abstract class TabPackageResolver {
  public static String findPackage(Context context, List<String> packages) {
    return CustomTabsClient.getPackageName(context, packages);
  }
}
