/*
 * Drives the biometric bridge of the web-view fallback screen through Screens: enabling, key
 * registration, signed proofs, clearing, and the lock shown after time in the background. Each
 * bridge reply is JSON holding either a value or an error. The test checks proofs itself by
 * rebuilding the P-256 public key from the registration JWK and verifying the signature with the
 * JDK.
 */
package xyz.alnodex.ofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
  private static final String TOKEN = "eyJzZXNzaW9uIjoxfQ.c2lnbmF0dXJl";
  private ActivityController<OfoWebViewFallbackActivity> controller;
  private View content;

  @Before
  public void setUp() throws Exception {
    Screens.fingerprintReady();
    controller = Screens.shellController();
    content = controller.get().findViewById(android.R.id.content);
  }

  /**
   * Advances the main looper's clock and runs the tasks due by then, which is how background time
   * passes and prompt callbacks arrive.
   */
  private static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Sends biometricEnable, answers the prompt, and returns the reply. */
  private static JSONObject enable(String token, boolean fingerOk) throws Exception {
    List<String> replies = Screens.post("biometricEnable", token);
    // No reply yet means a prompt is waiting. Answering it and idling lets the reply land in the
    // same list, which get(0) then reads. A failure is sent as the cancel error, 5.
    if (replies.isEmpty()) {
      if (fingerOk) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Cancelled");
      idle(0);
    }
    return new JSONObject(replies.get(0));
  }

  private static byte[] decode(String base64url) {
    return Base64.getUrlDecoder().decode(base64url);
  }

  @Test
  public void enableRegisterProveAndClear() throws Exception {
    JSONObject status = Screens.ask("biometricStatus", "").getJSONObject("value");
    assertTrue(status.getBoolean("supported"));
    assertFalse(status.getBoolean("enabled"));
    // A token with no dot is rejected, a failed prompt gives an error, and a second enable after
    // success is refused.
    assertTrue(enable("no-dot", true).has("error"));
    assertTrue(enable(TOKEN, false).has("error"));
    assertTrue(enable(TOKEN, true).getBoolean("value"));
    assertTrue(enable(TOKEN, true).has("error"));
    assertTrue(Screens.ask("biometricStatus", "").getJSONObject("value").getBoolean("enabled"));
    String stored = RuntimeEnvironment.getApplication()
        .getSharedPreferences("ofo-biometric-session", 0).getAll().toString();
    // Neither the whole token nor its part after the dot may appear in the stored preferences.
    assertFalse(stored.contains(TOKEN) || stored.contains(TOKEN.split("\\.")[1]));

    JSONObject device = Screens.ask("biometricRegistration", "").getJSONObject("value");
    JSONObject jwk = device.getJSONObject("publicKey");
    // A P-256 coordinate is 32 bytes, which is 43 characters in unpadded base64url.
    assertEquals(43, jwk.getString("x").length());
    // Asking twice returns the same JSON, so the key is kept rather than made anew.
    assertEquals(device.toString(),
        Screens.ask("biometricRegistration", "").getJSONObject("value").toString());
    AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
    curve.init(new ECGenParameterSpec("secp256r1"));
    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, decode(jwk.getString("x"))),
            new BigInteger(1, decode(jwk.getString("y")))),
        curve.getParameterSpec(ECParameterSpec.class)));

    JSONObject proof = Screens.ask("biometricProof", "").getJSONObject("value");
    assertEquals(TOKEN, proof.getString("credential"));
    byte[] signature = decode(proof.getString("signature"));
    // P1363 format joins the 32-byte r and s values, hence 64 bytes. The signed text is the
    // credential, timestamp and nonce joined by dots.
    assertEquals(64, signature.length);
    Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
    verifier.initVerify(key);
    verifier.update((TOKEN + "." + proof.getLong("timestamp") + "." + proof.getString("nonce"))
        .getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(signature));

    assertTrue(Screens.ask("biometricClear", "").getBoolean("value"));
    assertFalse(Screens.ask("biometricStatus", "").getJSONObject("value").getBoolean("enabled"));
    assertFalse(Screens.ask("biometricProof", "").has("value"));
  }

  /**
   * Moves the activity out of the foreground for the given number of seconds, then back.
   */
  private void background(int seconds) {
    controller.pause().stop();
    idle(seconds);
    controller.restart().resume();
  }

  @Test
  public void lockAfterThirtySecondsInTheBackground() throws Exception {
    assertTrue(enable(TOKEN, true).getBoolean("value"));
    Screens.ask("biometricRegistration", "");
    // After 20 s away the session stays open. After 31 s it locks: the content is hidden,
    // FLAG_SECURE is set and a prompt appears, and proofs fail until that prompt succeeds.
    background(20);
    assertEquals(View.VISIBLE, content.getVisibility());
    assertTrue(Screens.ask("biometricProof", "").has("value"));

    background(31);
    assertEquals(View.INVISIBLE, content.getVisibility());
    assertTrue((controller.get().getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    assertTrue(Screens.ask("biometricProof", "").has("error"));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle(0);
    assertEquals(View.VISIBLE, content.getVisibility());
    assertEquals(TOKEN,
        Screens.ask("biometricProof", "").getJSONObject("value").getString("credential"));

    background(31);
    // Error 7 is the lockout error, and it brings up a dialog. The positive button retries the
    // prompt, so a second lockout shows a new dialog.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Lockout");
    idle(0);
    AlertDialog locked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Lockout");
    idle(0);
    AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(again != locked && again.isShowing());
    // The negative button gives up: biometric unlock is turned off, the screen finishes and the
    // launcher activity starts.
    again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertFalse(Screens.ask("biometricStatus", "").getJSONObject("value").getBoolean("enabled"));
    assertTrue(controller.get().isFinishing());
    assertEquals(LauncherActivity.class.getName(), shadowOf(controller.get())
        .getNextStartedActivity().getComponent().getClassName());
  }
}
