package ru.meltario.northvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Vault vault = new Vault(context);

    @Test public void writtenObjectReadsBackAndNoFileReadsEmpty() throws Exception {
        assertEquals("{}", vault.read().toString());
        vault.write(new JSONObject().put("session", "s1"));
        assertEquals("s1", new Vault(context).read().getString("session"));
    }

    @Test public void shortOrForeignFileFails() throws Exception {
        vault.write(new JSONObject().put("session", "s1"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // With the key entry gone, decrypting the existing file fails its authentication tag
        // check.
        store.deleteEntry("NorthVPN.private.v1");
        assertThrows(AEADBadTagException.class, vault::read);
        // A file of 28 zero bytes is expected to give Vault's own damaged-storage message instead
        // of a cipher exception.
        Files.write(new File(context.getNoBackupFilesDir(), "account.enc").toPath(), new byte[28]);
        assertEquals("Защищённое хранилище повреждено", assertThrows(Exception.class, vault::read).getMessage());
    }
}
