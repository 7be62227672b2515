package compat;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

/** Ties a cipher to the platform fingerprint prompt (API 28). */
public abstract class CryptoObjectFactory {
  public static BiometricPrompt.CryptoObject create(Cipher cipher) {
    return new BiometricPrompt.CryptoObject(cipher);
  }
}
