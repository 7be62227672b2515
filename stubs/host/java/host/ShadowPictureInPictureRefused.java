/*
 * Stand-in for a device that refuses picture-in-picture: Robolectric's activity always enters it.
 */
package host;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowPictureInPictureRefused extends ShadowActivity {
  @Implementation
  protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
    return false;
  }
}
