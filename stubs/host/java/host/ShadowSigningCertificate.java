/*
 * Stand-in for the package manager's PackageManager.hasSigningCertificate, which Robolectric's
 * package manager lacks: answers from the installed package's signatures, for the SHA-256 and
 * raw certificate input types.
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Matches the given bytes against each signer certificate of the installed package, or its SHA-256
 * digest; other input types and unsigned or unknown packages answer false.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningCertificate extends ShadowApplicationPackageManager {
  @Implementation
  protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
    if (type != PackageManager.CERT_INPUT_SHA256 && type != PackageManager.CERT_INPUT_RAW_X509) {
      return false;
    }
    try {
      SigningInfo signing =
          getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
      if (signing == null) return false;
      Signature[] signatures = signing.hasMultipleSigners()
          ? signing.getApkContentsSigners() : signing.getSigningCertificateHistory();
      for (Signature signature : signatures) {
        byte[] bytes = signature.toByteArray();
        if (type == PackageManager.CERT_INPUT_SHA256) {
          bytes = MessageDigest.getInstance("SHA-256").digest(bytes);
        }
        if (Arrays.equals(bytes, certificate)) return true;
      }
      return false;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
