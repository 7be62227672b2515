/*
 * Handles a deep link whose action query parameter turns the online service on or off. "disable"
 * stops it at once. "enable" needs a token matching the service's pattern, saves it, asks for
 * notification permission on Android 13 and later, then launches the service and requests a
 * battery-optimization exemption before finishing. Any other or malformed link simply finishes.
 */
package xyz.alnodex.ofo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

/** Deep-link entry that enables or disables OFO Online. */
public final class OnlineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String action = uri == null ? null : uri.getQueryParameter("action");
        // Disabling needs no token.
        if ("disable".equals(action)) {
            OnlineService.disableService(this);
            finish();
            return;
        }

        String token = uri == null ? null : uri.getQueryParameter("token");
        if (!"enable".equals(action)
                || token == null
                || !OnlineService.tokenPattern.matcher(token).matches()) {
            finish();
            return;
        }
        OnlineService.saveToken(this, token);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Request code 42 ties this prompt to the check in onRequestPermissionsResult. The
            // activity stays open until that result arrives.
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    42
            );
            return;
        }
        checkBatteryAndFinish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues whether the permission was granted or denied.
        if (requestCode == 42) checkBatteryAndFinish();
    }

    private void checkBatteryAndFinish() {
        try {
            // Launch failures are ignored so the activity still finishes.
            OnlineService.launch(this);
        } catch (RuntimeException ignored) {
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Unlike the bridge's once-only prompt, the exemption is requested on every enable while
        // optimization still applies.
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
            }
        }
        finish();
    }
}
