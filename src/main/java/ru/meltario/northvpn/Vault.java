/*
 * Stores one JSON object, encrypted with AES-GCM, in a file in the no-backup directory. The key
 * lives in the Android Keystore and is created on first use. Each write stores the 12-byte IV in
 * front of the ciphertext, and read splits it back off. A missing file reads as an empty object.
 * The locks on read and write only cover calls on the same instance.
 */
package ru.meltario.northvpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault {
    private final Context context;

    Vault(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Generates the key only when the alias is absent, so every later call reuses the same key.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("NorthVPN.private.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("NorthVPN.private.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("NorthVPN.private.v1", null);
    }

    private AtomicFile file() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "account.enc"));
    }

    synchronized JSONObject read() throws Exception {
        // With no file yet, the first read returns an empty object instead of failing.
        if (!file().getBaseFile().exists()) return new JSONObject();
        byte[] blob = file().readFully();
        // The 12 IV bytes plus the 16 tag bytes come to 28, so at least 29 bytes are needed for
        // one byte of ciphertext.
        if (blob.length < 29) throw new IOException("Защищённое хранилище повреждено");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the first 12 bytes as the IV and a 128-bit tag. doFinal throws if the tag check
        // fails, e.g. when the data was encrypted under another key.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
        return new JSONObject(new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8));
    }

    synchronized void write(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks one. It is read back with getIV and written
        // first.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile store = file();
        FileOutputStream stream = store.startWrite();
        // finishWrite swaps the new file in, and failWrite discards it, so the previous contents
        // stay intact on error.
        try { stream.write(cipher.getIV()); stream.write(encrypted); store.finishWrite(stream); }
        catch (Exception error) { store.failWrite(stream); throw error; }
    }
}
