/*
 * Stand-in for Android's hardware keystore: a software JCA provider named "AndroidKeyStore" with an
 * AES key generator and an EC key-pair generator that take KeyGenParameterSpec, and a key store
 * with getKey, getCertificate, containsAlias and deleteEntry. Keys live in memory for the run.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreSpi;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, Key> keys = new HashMap<>();
  private static final Map<String, Certificate> certificates = new HashMap<>();

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Software stand-in for the Android keystore");
    putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new AesGenerator();
      }
    });
    putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new EcGenerator();
      }
    });
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
  }

  /** Registers a fresh provider with no keys. */
  public static void install() {
    keys.clear();
    certificates.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private final javax.crypto.KeyGenerator delegate;

    AesGenerator() {
      try {
        delegate = javax.crypto.KeyGenerator.getInstance("AES");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // The spec's purposes, block modes and user-authentication requirement are ignored here, so
      // keys work without authentication; the real Android keystore enforces them.
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      // With no size set, this stub makes 256-bit AES keys, while the real Android keystore
      // defaults to 128 bits.
      delegate.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      SecretKey key = delegate.generateKey();
      keys.put(alias, key);
      return key;
    }
  }

  static final class EcGenerator extends KeyPairGeneratorSpi {
    private String alias;
    private final java.security.KeyPairGenerator delegate;

    EcGenerator() {
      try {
        delegate = java.security.KeyPairGenerator.getInstance("EC");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws java.security.InvalidAlgorithmParameterException {
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      delegate.initialize(spec.getAlgorithmParameterSpec());
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    public KeyPair generateKeyPair() {
      KeyPair pair = delegate.generateKeyPair();
      keys.put(alias, pair.getPrivate());
      certificates.put(alias, new PublicKeyCertificate(pair.getPublic()));
      return pair;
    }
  }

  /** Carries only the public key: the keystore's self-signed certificate is never verified here. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public byte[] getEncoded() {
      // Returns the public key's encoding, not the DER certificate that the real keystore's X.509
      // certificate gives.
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Certificate of " + publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }
  }

  static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = certificates.get(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return certificates.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Always null here; the real keystore reports when the entry was created.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Importing keys throws in this stub, while the real Android keystore accepts imported
      // entries.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
      certificates.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }
}
