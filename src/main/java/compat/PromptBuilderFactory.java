package compat;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

/** The platform fingerprint prompt builder (API 28). */
public abstract class PromptBuilderFactory {
  public static BiometricPrompt.Builder create(Context context) {
    return new BiometricPrompt.Builder(context);
  }
}
