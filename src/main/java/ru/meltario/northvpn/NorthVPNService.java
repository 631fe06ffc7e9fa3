/*
 * Foreground VpnService that runs the native tunnel. onStartCommand handles three cases: STOP,
 * RESTART, or a plain start. A start reads the profile from Vault on the single worker thread,
 * builds the tunnel and hands its descriptor to Mobile.start. After that, the main looper polls
 * Mobile.status every second to refresh the shared message and notification, and a network
 * callback asks for Mobile.rebind. The generation counter makes callbacks from an earlier session
 * give up, and stopping makes each shutdown run only once.
 */
package ru.meltario.northvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.Mobile;

import org.json.JSONObject;

public final class NorthVPNService extends VpnService {
    /**
     * Static and volatile because they are read outside this class and across the main and worker
     * threads.
     */
    static volatile boolean running = false;
    static volatile String message = "Отключено";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Incremented on every start, stop, restart and destroy. Callbacks capture it and return if it
     * has changed since.
     */
    private volatile long generation;
    /**
     * True while a shutdown is in flight. It makes stopVPN run once and stops the post-setup hook
     * from starting the poll.
     */
    private volatile boolean stopping;
    private boolean restartRequested;
    private boolean destroyed;
    private long started;
    /**
     * -1 means no sample yet, so TrafficFormatter.speed prints a dash on the first connected poll.
     */
    private long previousRx = -1, previousTx = -1, previousSample;
    /**
     * Runs on the main looper. It derives speeds from the byte counters since the last sample and
     * stops the VPN on no_handshake, on a connect stalled past 25 seconds, or on any error reading
     * the status. It reschedules itself only when nothing stopped it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            try {
                JSONObject status = new JSONObject(Mobile.status());
                String phase = status.getString("status"), location = "Amsterdam-01";
                if (phase.equals("connected")) {
                    long rx = status.getLong("rx_bytes"), tx = status.getLong("tx_bytes");
                    long now = SystemClock.elapsedRealtime();
                    message = "Подключено · " + location + "\n" +
                            "Скорость: ↓ " + TrafficFormatter.speed(rx, previousRx, now - previousSample) +
                            " · ↑ " + TrafficFormatter.speed(tx, previousTx, now - previousSample) +
                            "\nПолучено: " + TrafficFormatter.bytes(rx) + " · Отправлено: " + TrafficFormatter.bytes(tx);
                    previousRx = rx; previousTx = tx; previousSample = now;
                } else {
                    // started is set right after Mobile.start returns, so a status still
                    // "connecting" 26 s later stops the service.
                    if (phase.equals("no_handshake") ||
                            (System.currentTimeMillis() - started > 25000 && phase.equals("connecting"))) {
                        stopVPN("Сервер не подтвердил подключение. Проверьте интернет и срок доступа.");
                        return;
                    }
                    message = "Подключение к " + location + "…";
                }
                // The notification is reposted only when the phase changes, not on every
                // one-second tick.
                if (!phase.equals(lastPhase)) {
                    lastPhase = phase;
                    getSystemService(NotificationManager.class).notify(1,
                            notification(phase.equals("connected") ? "Подключено · " + location : "Подключение…"));
                }
            } catch (Exception e) { stopVPN("Не удалось прочитать состояние VPN"); return; }
            timer.postDelayed(this, 1000);
        }
    };

    private String lastPhase = "";

    /**
     * Always returns START_NOT_STICKY, so the system does not recreate the service by itself after
     * killing it.
     */
    @Override public int onStartCommand(Intent starter, int flags, int startId) {
        if (starter != null && "STOP".equals(starter.getAction())) {
            restartRequested = false; stopVPN("Отключено"); return Service.START_NOT_STICKY;
        }
        // RESTART only counts while running. Otherwise it falls through to the normal start path
        // below.
        if (starter != null && "RESTART".equals(starter.getAction()) && running) {
            if (stopping) return Service.START_NOT_STICKY;
            // Mobile.stop runs on the worker, and then the main thread re-enters onStartCommand
            // with a plain intent. That takes the start path because running was cleared first.
            restartRequested = true; stopping = true; generation++; message = "Применяем исключения…";
            timer.removeCallbacksAndMessages(null);
            clearNetworkCallback();
            worker.execute(() -> { Mobile.stop(); timer.post(() -> {
                // Returns if the service was destroyed while Mobile.stop ran.
                if (destroyed) return;
                running = false; stopping = false;
                // A STOP or revoke arriving meanwhile clears restartRequested, so the service
                // stops instead of starting again.
                if (restartRequested) {
                    restartRequested = false;
                    onStartCommand(new Intent(this, NorthVPNService.class), 0, startId);
                } else { stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf(); }
            }); });
            return Service.START_NOT_STICKY;
        }
        // Duplicate start requests are ignored while a session is running.
        if (running) return Service.START_NOT_STICKY;
        running = true; stopping = false; generation++;
        previousRx = previousTx = -1; previousSample = 0; lastPhase = ""; message = "Подключение…";
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
        // Enters the foreground at once, before the slow setup runs on the worker.
        startForeground(1, notification("Подключение…"));
        // Setup runs on the single worker thread, so it is serialized with the Mobile.stop and
        // rebind tasks queued by other paths.
        worker.execute(() -> { ParcelFileDescriptor tunnel = null; try { JSONObject config = new Vault(this).read().getJSONObject("profile");
            Mobile.validateProfile(config.toString());
            String address = config.getString("address").split("/")[0];
            VpnService.Builder builder = new Builder().setSession("NorthVPN · Amsterdam-01").setMtu(config.getInt("mtu"))
                    .addAddress(address, 32).addDnsServer(config.getString("dns")).addRoute("0.0.0.0", 0);
            builder.addAddress("fd77:6e6f:7274::2", 128).addRoute("::", 0);
            // Excluded apps are stored one package name per line. Blank lines and this app's own
            // package are skipped, and names of apps that are not installed are ignored.
            for (String packageName : getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("excluded_apps", "").split("\n")) {
                String trimmed = packageName.trim();
                if (!trimmed.isEmpty() && !trimmed.equals(getPackageName()))
                    try { builder.addDisallowedApplication(trimmed); } catch (PackageManager.NameNotFoundException ignored) {}
            }
            // establish returns null when the app is not prepared for VPN or was revoked. This
            // VPN's ParcelFileDescriptor is closed in finally on every path, success included,
            // after Mobile.start returns.
            tunnel = builder.establish();
            if (tunnel == null) throw new Exception("Системное разрешение VPN отозвано");
            // protect keeps the engine's own sockets out of the tunnel so their traffic does not
            // loop back into it.
            Mobile.start(tunnel.getFd(), config.toString(), socket -> protect((int) socket));
            // Polling and network watching start on the main thread, and only if no stop began
            // during setup.
            started = System.currentTimeMillis(); timer.post(() -> { if (!stopping) { timer.post(poll); watchNetwork(); } }); }
            catch (Exception error) { timer.post(() -> stopVPN(safe(error))); }
            finally { if (tunnel != null) try { tunnel.close(); } catch (Exception ignored) {} } });
        return Service.START_NOT_STICKY;
    }

    /**
     * Tapping the notification opens MainActivity, and its action sends STOP back to this service.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, NorthVPNService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_vpn).setContentTitle("NorthVPN")
                .setContentText(text).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build()).setOngoing(true).build();
    }

    /**
     * Watches for non-VPN networks with internet, delivered on the main handler, and calls
     * Mobile.rebind on the worker. The generation captured here is checked on both threads and
     * again before stopping, so an old session's callback does nothing.
     */
    private void watchNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        long current = generation;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (!running || stopping || current != generation) return;
                worker.execute(() -> {
                    if (!running || stopping || current != generation) return;
                    try { Mobile.rebind(); } catch (Exception error) {
                        timer.post(() -> {
                            if (current != generation || stopping) return;
                            stopVPN("Не удалось восстановить транспорт после смены сети");
                        });
                    }
                });
            }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback, timer);
    }

    /**
     * Falls back to a generic text when the exception has no message.
     */
    static String safe(Exception error) {
        String text = error.getMessage(); return text == null ? "Ошибка VPN" : text;
    }

    /**
     * Unregistering twice throws IllegalArgumentException, which is ignored. The field is cleared
     * either way, so later calls do nothing.
     */
    private void clearNetworkCallback() {
        if (networkCallback == null) return;
        try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback); }
        catch (IllegalArgumentException ignored) {}
        networkCallback = null;
    }

    /**
     * Cancels polling and the network callback first. Mobile.stop is then queued on the worker
     * behind any setup still running, and running is cleared and the foreground dropped only after
     * it finishes.
     */
    private void stopVPN(String text) {
        if (stopping) return; stopping = true; generation++; message = text; timer.removeCallbacksAndMessages(null);
        clearNetworkCallback();
        worker.execute(() -> { Mobile.stop(); timer.post(() -> { running = false; stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf(); }); });
    }

    /**
     * Also cancels any pending restart so it cannot start the tunnel again.
     */
    @Override public void onRevoke() { restartRequested = false; stopVPN("VPN отключён системой или другим приложением"); }
    /**
     * destroyed makes a pending restart callback return early. The stop is queued before shutdown,
     * which still lets queued tasks run.
     */
    @Override public void onDestroy() {
        destroyed = true; generation++; restartRequested = false; running = false; timer.removeCallbacksAndMessages(null);
        clearNetworkCallback(); worker.execute(Mobile::stop); worker.shutdown(); super.onDestroy();
    }
}
