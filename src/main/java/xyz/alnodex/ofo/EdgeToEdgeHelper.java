/*
 * On API 35 and above, pads the activity content by the system bars, the display cutout and the
 * keyboard, so nothing sits under them.
 */
package xyz.alnodex.ofo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

abstract class EdgeToEdgeHelper {
  static void applyEdgeToEdge(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#070908"));
    View content = activity.findViewById(android.R.id.content);
    content.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets systemBars = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsets.Type.ime());
      // The bottom padding takes the larger of the bars and the keyboard: a 48 px nav bar with a
      // 300 px keyboard gives 300.
      view.setPadding(
          systemBars.left,
          systemBars.top,
          systemBars.right,
          Math.max(systemBars.bottom, ime.bottom));
      // Consuming the insets stops child views from padding for them a second time.
      return WindowInsets.CONSUMED;
    });
    // Requests a pass so the listener runs at once rather than waiting for the next inset change.
    content.requestApplyInsets();
  }
}
