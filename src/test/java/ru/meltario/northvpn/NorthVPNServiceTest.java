/*
 * Runs NorthVPNService under Robolectric with ShadowMobile in place of the tunnel engine and
 * ShadowVpnServiceBuilder recording the tunnel it builds. Before each test the running flag and
 * both stubs are reset, a fixed profile is saved in Vault, and one extra package is installed so
 * the exclusion list has a real app to keep. send starts the service and waits for its network
 * callback or its stop, tick advances the main looper one second to drive the service's periodic
 * poll, and assertStopped waits for running to drop, then checks the message and that the engine
 * config is gone.
 */
package ru.meltario.northvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import stubs.ShadowMobile;
import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class NorthVPNServiceTest {
    private static final String NO_HANDSHAKE = "Сервер не подтвердил подключение. Проверьте интернет и срок доступа.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    /**
     * One controller, created once per test, so each send reaches the same service object through
     * onStartCommand.
     */
    private final ServiceController<NorthVPNService> controller = Robolectric.buildService(NorthVPNService.class).create();
    private JSONObject profile;

    @Before public void saveProfile() throws Exception {
        NorthVPNService.running = false;
        ShadowMobile.reset();
        ShadowVpnServiceBuilder.reset();
        profile = new JSONObject().put("address", "10.77.0.2/32").put("mtu", 1280).put("dns", "10.77.0.1")
                .put("endpoint", "127.0.0.1:51820").put("public_key", "cHVi").put("private_key", "cHJp");
        new Vault(app).write(new JSONObject().put("profile", profile));
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
    }

    /** Starts the service as the system does and waits until the network is watched or it stopped. */
    private NorthVPNService send() {
        controller.startCommand(0, 1);
        // Either condition ends the wait: a start that succeeds leaves a network callback
        // registered, one that fails clears running.
        Start.await(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty() || !NorthVPNService.running);
        return controller.get();
    }

    private void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    private void excluded(String apps) { app.getSharedPreferences("settings", 0).edit().putString("excluded_apps", apps).commit(); }

    private void assertStopped(String message) {
        Start.await(() -> !NorthVPNService.running);
        assertEquals(message, NorthVPNService.message);
        assertNull(ShadowMobile.config());
    }

    @Test public void startBuildsTunnelAndNotificationStops() throws Exception {
        // Blank lines, padding, the app's own package and an uninstalled package are mixed in;
        // only the installed com.example.mail is expected in the disallowed list.
        excluded("\n com.example.mail \nru.meltario.northvpn\ncom.example.absent");
        NorthVPNService service = send();
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.last;
        // Beside the profile's IPv4 address the tunnel gets an IPv6 address and default routes for
        // both families.
        assertEquals(List.of("10.77.0.2/32", "fd77:6e6f:7274::2/128"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tunnel.routes);
        assertEquals(List.of("10.77.0.1"), tunnel.dns);
        assertEquals(1280, tunnel.mtu);
        assertEquals(List.of("com.example.mail"), tunnel.disallowed);
        // The engine is expected to receive the saved profile's JSON unchanged as its config.
        assertEquals(profile.toString(), ShadowMobile.config());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_vpn, notification.getSmallIcon().getResId());
        // Delivers the notification's first action back to the service as a new start, which is
        // expected to stop it.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertStopped("Отключено");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void pollShowsTrafficAndStopsOnNoHandshakeStallOrError() {
        send();
        // After answer the engine reports a handshake; the second transfer's 5000 received bytes
        // over the one-second tick show as 5,0 КБ/с and 0 sent as 0 Б/с, while the totals read 1,5
        // МБ and 2,0 КБ.
        ShadowMobile.answer();
        ShadowMobile.transfer(1500000, 2000);
        tick();
        ShadowMobile.transfer(5000, 0);
        tick();
        assertEquals("Подключено · Amsterdam-01\nСкорость: ↓ 5,0 КБ/с · ↑ 0 Б/с\nПолучено: 1,5 МБ · Отправлено: 2,0 КБ",
                NorthVPNService.message);
        // Without a handshake the next poll stops the service with the handshake message.
        ShadowMobile.silence();
        tick();
        assertStopped(NO_HANDSHAKE);
        send();
        // A fresh start that never gets a handshake still shows connecting after 25 ticks and is
        // stopped on the 26th.
        for (int i = 0; i < 25; i++) tick();
        assertEquals("Подключение к Amsterdam-01…", NorthVPNService.message);
        tick();
        assertStopped(NO_HANDSHAKE);
        send();
        // A failing status read stops the service with its own message.
        ShadowMobile.fail();
        tick();
        assertStopped("Не удалось прочитать состояние VPN");
    }

    @Test public void restartAppliesExcludedApps() {
        NorthVPNService service = send();
        ShadowMobile.answer();
        tick();
        excluded("com.example.mail");
        // RESTART goes straight to onStartCommand so the loop below can step the looper by hand.
        service.onStartCommand(new Intent("RESTART"), 0, 2);
        // Runs the stop's callback, then the start's; the engine answers before the first poll.
        for (int step = 0; step < 2; step++) {
            while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.yield();
            ShadowMobile.answer();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        tick();
        assertEquals(List.of("com.example.mail"), ShadowVpnServiceBuilder.last.disallowed);
        // Notification 1 is expected to show the plain connected text once the restarted tunnel is
        // polled.
        assertEquals("Подключено · Amsterdam-01", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void networkChangeRebindsAndFailureStops() {
        send();
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        // The first network change is expected to rebind once; after fail(), the next change's
        // rebind fails and stops the service.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        Start.await(() -> ShadowMobile.rebinds() == 1);
        ShadowMobile.fail();
        callback.onAvailable(ShadowNetwork.newInstance(2));
        assertStopped("Не удалось восстановить транспорт после смены сети");
    }

    @Test public void revokeDestroyAndBadProfileStop() throws Exception {
        // onRevoke stands for the system taking the VPN away.
        send().onRevoke();
        assertStopped("VPN отключён системой или другим приложением");
        send();
        // Destroying the service is expected to stop the engine, seen as its config turning null.
        controller.destroy();
        Start.await(() -> ShadowMobile.config() == null);
        new Vault(app).write(new JSONObject());
        // New services, since the controller's one was destroyed; an empty vault surfaces the JSON
        // library's own missing-key message.
        Robolectric.buildService(NorthVPNService.class).create().startCommand(0, 1);
        assertStopped("No value for profile");
        // put changes the shared profile object; an empty dns is expected to be named by field.
        new Vault(app).write(new JSONObject().put("profile", profile.put("dns", "")));
        Robolectric.buildService(NorthVPNService.class).create().startCommand(0, 1);
        assertStopped("В профиле нет поля dns");
    }
}
