package tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** A custom tab launch; {@link #intent} may be pointed at one browser package. */
public final class TabIntent {
  public final Intent intent;
  private final CustomTabsIntent tab;

  private TabIntent(CustomTabsIntent tab) {
    this.tab = tab;
    this.intent = tab.intent;
  }

  public void launchUrl(Context context, Uri url) {
    tab.launchUrl(context, url);
  }

  public static final class Builder {
    private final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

    public Builder showTitle(boolean show) {
      builder.setShowTitle(show);
      return this;
    }

    public Builder hideUrlBarOnScroll(boolean hide) {
      builder.setUrlBarHidingEnabled(hide);
      return this;
    }

    public TabIntent build() {
      return new TabIntent(builder.build());
    }
  }
}
