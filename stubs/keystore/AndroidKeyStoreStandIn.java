/*
 * Stand-in for Android's device keystore ("AndroidKeyStore"), which Robolectric lacks: without it
 * MasterKey and EncryptedSharedPreferences fail with "AndroidKeyStore not found". A small in-memory
 * security provider under that name, holding secret keys by alias for the life of the JVM. It is
 * registered before every Robolectric run (tests and the start, as surefire's run listener) and
 * removed after it. It is no device: keys are plain AES keys kept in memory.
 */
package fr.dalroza.tv.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class AndroidKeyStoreStandIn extends RunListener {

    static final String NAME = "AndroidKeyStore";
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    @Override
    public void testRunStarted(Description description) {
        if (Security.getProvider(NAME) == null) Security.addProvider(new KeyStoreProvider());
    }

    @Override
    public void testRunFinished(Result result) {
        Security.removeProvider(NAME);
        KEYS.clear();
    }

    public static final class KeyStoreProvider extends Provider {
        public KeyStoreProvider() {
            super(NAME, "1.0", "In-memory stand-in for Android's device keystore");
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
        }
    }

    /** Keys by alias; load and store have nothing to read or write. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /**
     * Takes Android's KeyGenParameterSpec (read by reflection: it belongs to Robolectric's Android
     * class loader) for the alias and key size, and keeps the new AES key under that alias.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int requested = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (requested > 0) size = requested;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("alias required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("alias required"); }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(size);
                SecretKey key = generator.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
