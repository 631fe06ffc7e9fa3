/*
 * Stand-in for the device keystore ("AndroidKeyStore"), which the JVM lacks: its KeyGenerator makes
 * AES keys under the KeyGenParameterSpec's alias, kept for the process, and its KeyStore hands them
 * back. src/test/resources/keystore.security registers it.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this static map, so they last for the test process, while the device
     * keystore keeps them across restarts.
     */
    private static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        /** Reads the alias by reflection: the spec's class is the Android class loader's. */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); }
            catch (ReflectiveOperationException error) { throw new InvalidAlgorithmParameterException(error); }
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Нужен KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes can be read back, unlike device
            // keystore keys, which don't expose their material; the spec's purposes, modes and key
            // size are ignored here.
            SecretKey key = new SecretKeySpec(bytes, "AES"); keys.put(alias, key); return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        /** Certificates and stored files are not kept. */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }
}
