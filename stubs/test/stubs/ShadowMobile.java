/*
 * Stand-in for the native tunnel engine behind mobile.Mobile, which can't be had here: Robolectric
 * runs these in place of Mobile's native methods. It keeps the session that start opened, reports
 * only what its caller says happened, and sends no traffic.
 */
package stubs;

import java.lang.reflect.Field;
import java.nio.channels.DatagramChannel;

import mobile.Mobile;
import mobile.SocketProtector;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    private static String phase, config;
    private static long rx, tx;
    private static int rebinds;
    private static boolean failing;
    private static DatagramChannel socket;

    /**
     * Accepts JSON with an a/len address, an MTU, a DNS server, and the peer's endpoint and keys.
     */
    @Implementation protected static void validateProfile(String json) throws Exception {
        JSONObject profile;
        try { profile = new JSONObject(json); } catch (JSONException e) { throw new Exception("Профиль повреждён"); }
        for (String field : new String[] {"address", "mtu", "dns", "endpoint", "public_key", "private_key"})
            if (profile.optString(field).isEmpty()) throw new Exception("В профиле нет поля " + field);
        if (!profile.getString("address").matches("[0-9.]+/\\d+")) throw new Exception("Неверный адрес в профиле");
        profile.getInt("mtu");
    }

    /**
     * Opens the engine's UDP socket, has the caller protect it, and reports connecting.
     */
    @Implementation protected static void start(long fd, String json, SocketProtector protector) throws Exception {
        validateProfile(json);
        socket = DatagramChannel.open();
        Field descriptor = socket.getClass().getDeclaredField("fdVal");
        descriptor.setAccessible(true);
        protector.protect(descriptor.getInt(socket));
        config = json; phase = "connecting"; rx = tx = 0;
    }

    @Implementation protected static String status() throws Exception {
        if (failing) throw new Exception("Движок не отвечает");
        return new JSONObject().put("status", phase).put("rx_bytes", rx).put("tx_bytes", tx).toString();
    }

    @Implementation protected static void stop() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null; config = null; phase = "stopped";
    }

    @Implementation protected static void rebind() throws Exception {
        if (failing || config == null) throw new Exception("Транспорт не запущен");
        rebinds++;
    }

    /** The peer answered the handshake. */
    public static void answer() { phase = "connected"; }
    /** The peer never answered. */
    public static void silence() { phase = "no_handshake"; }
    /** rxBytes came in and txBytes went out through the tunnel. */
    public static void transfer(long rxBytes, long txBytes) { rx += rxBytes; tx += txBytes; }
    /** From now on status and rebind fail. */
    public static void fail() { failing = true; }

    /** The profile of the running session, or null. */
    public static String config() { return config; }
    public static int rebinds() { return rebinds; }

    /** Called by the tests before each one. */
    public static void reset() {
        stop(); rx = tx = rebinds = 0; failing = false;
    }
}
