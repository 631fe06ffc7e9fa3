/*
 * Stand-in for the account service behind mobile.Account's native methods, which can't be had
 * here: an in-memory service that Robolectric runs in their place, with sign-in links sent to an
 * in-memory mailbox. Activating a code and getting a connection are the paid-access check: it
 * answers as for an unpaid user, refusing both, unless test code calls setPaid(true).
 */
package stubs;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mobile.Account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Account.class)
public class ShadowAccount {
    private static final Map<String, JSONObject> users = new HashMap<>();
    /** E-mail by session and by link, link by e-mail, and the session of each Account by its reference number. */
    private static final Map<String, String> sessions = new HashMap<>(), links = new HashMap<>(), mailbox = new HashMap<>();
    private static final Map<Integer, String> accounts = new HashMap<>();
    private static boolean paid;
    private static int count;
    @RealObject private Account real;

    @Implementation protected static int __NewAccount(String session) { accounts.put(++count, session); return count; }

    @Implementation protected String session() { return accounts.get(refnum()); }

    @Implementation protected void register(String email, String name) throws Exception {
        if (users.containsKey(email)) throw new Exception("Аккаунт уже существует");
        users.put(email, new JSONObject().put("email", email).put("name", name).put("devices", new JSONArray()));
        login(email);
    }

    /** Mails a one-time sign-in link. */
    @Implementation protected void login(String email) throws Exception {
        if (!users.containsKey(email)) throw new Exception("Аккаунт не найден");
        String link = "northvpn://login/" + UUID.randomUUID();
        links.put(link, email); mailbox.put(email, link);
    }

    @Implementation protected void consumeLink(String link) throws Exception {
        String email = links.remove(link);
        if (email == null) throw new Exception("Ссылка недействительна");
        signIn(email);
    }

    @Implementation protected String me() throws Exception { return user().toString(); }

    @Implementation protected String devices() throws Exception { return user().getJSONArray("devices").toString(); }

    /** Returns the new device's id. */
    @Implementation protected String addDevice(String name, String publicKey) throws Exception {
        String id = "d" + ++count;
        user().getJSONArray("devices").put(new JSONObject().put("id", id).put("name", name).put("public_key", publicKey));
        return id;
    }

    @Implementation protected void revoke(String id) throws Exception {
        JSONArray devices = user().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++)
            if (devices.getJSONObject(i).getString("id").equals(id)) { devices.remove(i); return; }
        throw new Exception("Устройство не найдено");
    }

    /** Paid only: without a valid session, the code signs in to an account of its own. */
    @Implementation protected void activateCode(String code) throws Exception {
        if (!paid || code.isEmpty()) throw new Exception("Код не принят");
        if (sessions.containsKey(session())) return;
        users.putIfAbsent(code, new JSONObject().put("email", code).put("name", code).put("devices", new JSONArray()));
        signIn(code);
    }

    /** Paid only: registers this device and returns its tunnel profile. */
    @Implementation protected String connection(String device) throws Exception {
        if (!paid) throw new Exception("Нет оплаченного доступа");
        addDevice(device, key());
        return new JSONObject().put("address", "10.77.0." + (count % 250 + 2) + "/32").put("mtu", 1280).put("dns", "10.77.0.1")
                .put("endpoint", "127.0.0.1:51820").put("public_key", key()).put("private_key", key()).toString();
    }

    public static String mailTo(String email) { return mailbox.get(email); }
    public static void setPaid(boolean value) { paid = value; }
    /** Called by the tests before each one. */
    public static void reset() { users.clear(); sessions.clear(); links.clear(); mailbox.clear(); accounts.clear(); paid = false; }

    private int refnum() { return ReflectionHelpers.getField(real, "refnum"); }

    private void signIn(String email) {
        String session = UUID.randomUUID().toString(); sessions.put(session, email); accounts.put(refnum(), session);
    }

    private JSONObject user() throws Exception {
        String email = sessions.get(session());
        if (email == null) throw new Exception("Войдите в аккаунт");
        return users.get(email);
    }

    private static String key() {
        byte[] key = new byte[32]; new SecureRandom().nextBytes(key); return Base64.getEncoder().encodeToString(key);
    }
}
