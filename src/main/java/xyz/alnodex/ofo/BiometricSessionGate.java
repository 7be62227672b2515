/*
 * Keeps a sign-in token behind a fingerprint. enableUnlock encrypts the token with an
 * AndroidKeyStore AES-GCM key that only a BiometricPrompt can release, and stores the ciphertext
 * and IV in private preferences. requireUnlock hides the activity content until the same prompt
 * decrypts the token again. The decrypted token sits in static fields shared by every caller,
 * together with authPending, suppressLock and unlockedAtMillis, which decide when a new prompt is
 * needed. A separate EC P-256 key, created by getDeviceKeyInfo, signs assertions over the unlocked
 * token in buildSignedAssertion, and clearSession wipes the preferences, both keys and the
 * in-memory token.
 */
package xyz.alnodex.ofo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BiometricSessionGate {
  /**
   * Preferences file holding "encrypted", "iv" and "deviceId"; clearSession empties all of them at
   * once.
   */
  private static final String preferencesName = "ofo-biometric-session";
  private static final String transformationName = "AES/GCM/NoPadding";
  private static final String androidKeyStore = "AndroidKeyStore";
  private static final String deviceAlias = "ofo-device-proof-v1";

  /**
   * Callers receive either a non-null value with a null error, or a null value with an error
   * message.
   */
  interface ResultCallback { void onResult(Object value, String error); }

  private static final String keyAlias = "ofo-biometric-session-v1";
  /**
   * True while a BiometricPrompt is open; it blocks a second prompt and makes requireUnlock return
   * early.
   */
  private static boolean authPending;
  private static boolean suppressLock;
  /**
   * Decrypted token; null means locked, and buildSignedAssertion refuses to sign while it is null.
   */
  private static String sessionCredential;
  /**
   * Zero means no background time is recorded; otherwise it holds the elapsedRealtime from
   * recordUnlockTime, which starts the 30-second grace period checked in requireUnlock.
   */
  private static long unlockedAtMillis;

  private static String encodeBase64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE); }
  private static SharedPreferences getPrefs(Context context) { return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE); }
  /**
   * AndroidKeyStore must be loaded with a null parameter before aliases can be read or deleted.
   */
  private static KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException { KeyStore keyStore = KeyStore.getInstance(androidKeyStore); keyStore.load(null); return keyStore; }

  public static boolean isFingerprintAvailable(Context context) {
    // Returns false below API 28, because authenticateWithCipher relies on
    // android.hardware.biometrics.BiometricPrompt, which starts at that level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    FingerprintManager manager = context.getSystemService(FingerprintManager.class);
    return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
  }

  /**
   * Enabled means a ciphertext is stored, not that a key exists.
   */
  public static boolean isEnabled(Context context) { return getPrefs(context).contains("encrypted"); }

  public static JSONObject getStatus(Context context) throws JSONException {
    return new JSONObject()
        .put("supported", isFingerprintAvailable(context))
        .put("enabled", isEnabled(context));
  }

  public static void enableUnlock(Activity activity, String token, ResultCallback callback) {
    try {
      if (isEnabled(activity)) throw new IllegalStateException("Already enabled");
      // The token must be two base64url segments joined by one dot, at most 2048 characters long:
      // "abc.d-_" passes, while "a.b.c" and "abc" are rejected.
      if (!isFingerprintAvailable(activity) || token.length() > 2048 || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid session");
      // The key requires user authentication, so this cipher only becomes usable for doFinal after
      // the prompt succeeds with it inside the CryptoObject.
      Cipher cipher = getEncryptCipher();
      authenticateWithCipher(activity, cipher, (result, error) -> {
        if (error != null) { callback.onResult(null, error); return; }
        try {
          byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
          getPrefs(activity).edit()
              .putString("encrypted", encodeBase64(encrypted))
              .putString("iv", encodeBase64(cipher.getIV()))
              .commit();
          sessionCredential = token;
          // A set credential with unlockedAtMillis 0 counts as unlocked with no expiry until
          // recordUnlockTime stamps a time.
          unlockedAtMillis = 0;
          callback.onResult(Boolean.TRUE, null);
        } catch (Exception e) { callback.onResult(null, "Could not protect this session"); }
      });
    } catch (Exception e) { callback.onResult(null, "Could not enable fingerprint unlock"); }
  }

  public static void setUnlockSuppressed(boolean suppressed) {
    suppressLock = suppressed;
  }

  public static void requireUnlock(Activity activity) {
    // Prompts only when none of the skip cases hold. Example: recordUnlockTime at 100000 ms and a
    // call at 120000 ms gives 20000 < 30000, so nothing happens; a call at 140000 ms locks.
    if (!isEnabled(activity) || suppressLock || authPending || (sessionCredential != null && (unlockedAtMillis == 0 || SystemClock.elapsedRealtime() - unlockedAtMillis < 30_000L))) return;
    // Dropping the credential first makes buildSignedAssertion throw for as long as the screen is
    // locked.
    sessionCredential = null;
    View content = activity.findViewById(android.R.id.content);
    content.setVisibility(View.INVISIBLE);
    // FLAG_SECURE keeps the hidden screen out of screenshots and the recents preview while it is
    // locked.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Retry re-runs the whole check; authPending is already false by then, because the once
    // wrapper clears it before calling back.
    Runnable retry = () -> requireUnlock(activity);
    try {
      Cipher cipher = getDecryptCipher(activity);
      authenticateWithCipher(activity, cipher, (result, error) -> {
        // The prompt can finish after the activity has gone, and views must not be touched then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (error == null) {
          try {
            // A wrong key or a failed GCM tag check throws here and falls through to the locked
            // dialog.
            byte[] encrypted = Base64.decode(getPrefs(activity).getString("encrypted", ""), Base64.URL_SAFE);
            sessionCredential = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            unlockedAtMillis = 0;
            content.setVisibility(View.VISIBLE);
            WebView webView = findWebView(content);
            // Fires a synthetic focus event in the page once the content is visible again.
            if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
            return;
          } catch (Exception ignored) {}
        }
        // Reached on a prompt error, on Cancel, or when decryption fails.
        showLockedDialog(activity, retry);
      });
    } catch (Exception e) { showLockedDialog(activity, retry); }
  }

  public static void recordUnlockTime() {
    // elapsedRealtime keeps counting in deep sleep and does not follow wall-clock changes, so the
    // 30-second window cannot be moved by changing the clock.
    unlockedAtMillis = SystemClock.elapsedRealtime();
  }

  public static void clearSession(Context context) {
    sessionCredential = null;
    unlockedAtMillis = 0;
    // This also removes deviceId, so the next getDeviceKeyInfo creates a new identifier.
    getPrefs(context).edit().clear().commit();
    // Missing entries or keystore errors are ignored; the preferences are already cleared by this
    // point.
    try { KeyStore keyStore = getKeyStore(); keyStore.deleteEntry(keyAlias); keyStore.deleteEntry(deviceAlias); } catch (Exception ignored) {}
  }

  private static void showLockedDialog(Activity activity, Runnable retry) {
    // The dialog cannot be cancelled, so the user must either retry or sign in again.
    new AlertDialog.Builder(activity)
        .setTitle("OFO 已锁定 / OFO locked")
        .setMessage("请使用指纹解锁，或重新登录账户。 / Unlock with fingerprint or sign in again.")
        .setCancelable(false)
        .setPositiveButton("重试 / Retry", (dialog, which) -> retry.run())
        .setNegativeButton("重新登录 / Sign in", (dialog, which) -> {
          clearSession(activity);
          WebView webView = findWebView(activity.findViewById(android.R.id.content));
          if (webView != null) {
            // Marks an explicit sign-out in the page storage and drops its copy of the biometric
            // session.
            webView.evaluateJavascript("localStorage.setItem('ofo_explicit_sign_out','1');localStorage.removeItem('ofo_native_biometric_session')", null);
          }
          // The activity is finished and the launcher restarted only after the cookies are removed
          // and flushed.
          CookieManager.getInstance().removeAllCookies(removed -> {
            CookieManager.getInstance().flush();
            activity.finish();
            activity.startActivity(new Intent(activity, LauncherActivity.class));
          });
        })
        .show();
  }

  private static void authenticateWithCipher(Activity activity, Cipher cipher, ResultCallback callback) {
    // Only one prompt may be open at a time; a second caller is refused at once and gets an error.
    if (authPending) { callback.onResult(null, "Authentication is already pending"); return; }
    authPending = true;
    AtomicBoolean done = new AtomicBoolean();
    // Delivers only the first result and releases the pending flag.
    ResultCallback once = (result, error) -> {
      if (done.compareAndSet(false, true)) { authPending = false; callback.onResult(result, error); }
    };
    BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
        .setTitle("OFO")
        .setSubtitle("Unlock OFO / 解锁 OFO")
        .setNegativeButton("Cancel / 取消", activity.getMainExecutor(),
            (dialog, which) -> once.onResult(null, "Cancelled"))
        .build();
    // Every callback runs on the main thread through the activity's main executor.
    prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(),
        new BiometricPrompt.AuthenticationCallback() {
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { once.onResult(Boolean.TRUE, null); }
          // Every error code maps to one message. Individual failed finger reads are not
          // overridden, so the prompt stays open until success, an error or Cancel.
          public void onAuthenticationError(int code, CharSequence message) { once.onResult(null, "Fingerprint unlock did not complete"); }
        });
  }

  private static Cipher getEncryptCipher() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore);
    // A validity of -1 means every use of the key needs its own biometric authentication through a
    // CryptoObject.
    generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(true)
        .setUserAuthenticationValidityDurationSeconds(-1)
        .build());
    generator.generateKey();
    Cipher cipher = Cipher.getInstance(transformationName);
    // Initialising without parameters lets GCM generate a fresh random IV.
    cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) getKeyStore().getKey(keyAlias, null));
    return cipher;
  }

  private static Cipher getDecryptCipher(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(transformationName);
    byte[] iv = Base64.decode(getPrefs(context).getString("iv", ""), Base64.URL_SAFE);
    // The 128-bit tag length must match the one used when the token was encrypted.
    cipher.init(Cipher.DECRYPT_MODE, (SecretKey) getKeyStore().getKey(keyAlias, null), new GCMParameterSpec(128, iv));
    return cipher;
  }

  public static JSONObject getDeviceKeyInfo(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, JSONException {
    if (!isFingerprintAvailable(context)) throw new IllegalStateException("Fingerprint is unavailable");
    // The signing pair is created once and then reused until clearSession deletes it.
    if (!getKeyStore().containsAlias(deviceAlias)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, androidKeyStore);
      generator.initialize(new KeyGenParameterSpec.Builder(deviceAlias, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      generator.generateKeyPair();
    }
    // The public half is read from the certificate that AndroidKeyStore keeps under the alias.
    ECPublicKey publicKey = (ECPublicKey) getKeyStore().getCertificate(deviceAlias).getPublicKey();
    String deviceId = getPrefs(context).getString("deviceId", "");
    if (deviceId.isEmpty()) {
      deviceId = UUID.randomUUID().toString();
      // apply writes asynchronously; the same deviceId is returned while it is pending.
      getPrefs(context).edit().putString("deviceId", deviceId).apply();
    }
    // Returns the public key as an EC JWK, with x and y each padded to 32 bytes before base64url
    // encoding.
    return new JSONObject()
        .put("deviceId", deviceId)
        .put("publicKey", new JSONObject()
            .put("kty", "EC").put("crv", "P-256")
            .put("x", encodeBase64(toPaddedBytes(publicKey.getW().getAffineX())))
            .put("y", encodeBase64(toPaddedBytes(publicKey.getW().getAffineY()))));
  }

  public static JSONObject buildSignedAssertion(Context context) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    // Null means biometric unlock is off; an exception means it is on but currently locked.
    if (!isEnabled(context)) return null;
    if (sessionCredential == null) throw new IllegalStateException("OFO is locked");
    long timestamp = System.currentTimeMillis();
    // 18 random bytes encode to exactly 24 base64url characters, because 18 is a multiple of 3.
    byte[] nonceBytes = new byte[18];
    new SecureRandom().nextBytes(nonceBytes);
    String nonce = encodeBase64(nonceBytes);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign((PrivateKey) getKeyStore().getKey(deviceAlias, null));
    // The signed message is credential.timestamp.nonce; a verifier must rebuild this exact string.
    signature.update((sessionCredential + "." + timestamp + "." + nonce).getBytes(StandardCharsets.UTF_8));
    byte[] der = signature.sign();
    // Convert the DER-encoded signature into the raw 64-byte r || s form.
    byte[] raw = new byte[64];
    // The code reads the DER layout as 0x30, length, 0x02, rLength, r, 0x02, sLength, s. Example:
    // with rLength 33, sLength is at index 38 and s starts at index 39.
    int rLength = der[3] & 0xff;
    int sLength = der[5 + rLength] & 0xff;
    byte[] r = Arrays.copyOfRange(der, 4, 4 + rLength);
    byte[] s = Arrays.copyOfRange(der, 6 + rLength, 6 + rLength + sLength);
    // BigInteger(1, ...) drops a leading sign byte, and toPaddedBytes left-pads each half to 32
    // bytes.
    System.arraycopy(toPaddedBytes(new BigInteger(1, r)), 0, raw, 0, 32);
    System.arraycopy(toPaddedBytes(new BigInteger(1, s)), 0, raw, 32, 32);
    return new JSONObject()
        .put("credential", sessionCredential)
        .put("timestamp", timestamp)
        .put("nonce", nonce)
        .put("signature", encodeBase64(raw));
  }

  private static byte[] toPaddedBytes(BigInteger value) {
    // toByteArray can return 33 bytes with a leading zero, or fewer than 32 bytes.
    byte[] source = value.toByteArray();
    byte[] target = new byte[32];
    int copyLength = Math.min(32, source.length);
    // Copies the lowest bytes right-aligned: from 33 source bytes the last 32 are kept; from 31
    // bytes, target[0] stays zero.
    System.arraycopy(source, source.length - copyLength, target, 32 - copyLength, copyLength);
    return target;
  }

  /**
   * Searches depth-first and returns the first WebView found, or null if there is none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
