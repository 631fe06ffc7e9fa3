/*
 * Drives MainActivity under Robolectric, with ShadowAccount answering the account calls; each test
 * resets NorthVPNService's static running flag and message and the account stub, then launches the
 * screen. tap and consent push a click or a consent answer through the screen and hand back
 * whatever service start followed, so null means Connect only showed a message or asked for
 * consent. The tests cover a blank code, an unpaid code, activation followed by resuming a saved
 * session, the excluded-apps and stop buttons, and account calls made straight on the stub.
 */
package ru.meltario.northvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import mobile.Account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowAccount;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity screen;

    /**
     * The service's static fields outlive each test, so they are set back before the new screen's
     * first refresh reads them.
     */
    @Before public void launch() {
        NorthVPNService.running = false;
        NorthVPNService.message = "Отключено";
        ShadowAccount.reset();
        screen = Robolectric.setupActivity(MainActivity.class);
    }

    /** Types the code, taps Connect, waits for a message or consent request; returns the started service. */
    private Intent tap(String code) {
        screen.code.setText(code);
        CharSequence before = screen.status.getText();
        screen.connect.performClick();
        // A successful activation sets no message and ends in VpnService.prepare's consent
        // activity, so a pending consent request ends the wait as well as a changed status
        // reference.
        Start.await(() -> screen.status.getText() != before || shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Null when nothing was started, which is what every Connect step before consent gives.
        return shadowOf(app).getNextStartedService();
    }

    /** Answers the consent dialog and returns the started service. */
    private Intent consent() {
        // Feeds RESULT_OK for the pending consent request back to the screen; onActivityResult
        // sets pendingConnect and calls next, so ConnectionFlow picks CONNECT and the service
        // starts.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return shadowOf(app).getNextStartedService();
    }

    @Test public void launchShowsStatusAndEmptyCodeAsksForCode() {
        assertEquals("Отключено", screen.status.getText().toString());
        assertEquals("Подключить", screen.connect.getText().toString());
        // The blank code is trimmed to empty, and with no saved session ConnectionFlow answers
        // NEED_CODE.
        assertNull(tap(" "));
        assertEquals("Введите код доступа", screen.status.getText().toString());
    }

    @Test public void unpaidCodeIsRefused() throws Exception {
        // ShadowAccount starts unpaid, so activateCode throws on the worker, its message reaches
        // the status, and the vault never gets a profile.
        assertNull(tap("1234"));
        assertEquals("Код не принят", screen.status.getText().toString());
        assertFalse(new Vault(app).read().has("profile"));
    }

    @Test public void paidCodeActivatesAndSavedSessionResumes() throws Exception {
        ShadowAccount.setPaid(true);
        // Paid activation signs in and saves a profile carrying the stub's mtu of 1280.
        assertNull(tap("1234"));
        Vault vault = new Vault(app);
        JSONObject saved = vault.read();
        assertEquals(1280, saved.getJSONObject("profile").getInt("mtu"));
        assertEquals(NorthVPNService.class.getName(), consent().getComponent().getClassName());
        // Keeping only the session drops the profile, so an empty code must take the RESUME step,
        // which fetches a new profile under the same session.
        vault.write(new JSONObject().put("session", saved.getString("session")));
        assertNull(tap(""));
        assertEquals(saved.getString("session"), vault.read().getString("session"));
        assertEquals(1280, vault.read().getJSONObject("profile").getInt("mtu"));
        assertEquals(NorthVPNService.class.getName(), consent().getComponent().getClassName());
    }

    @Test public void excludedAppsSaveRestartAndConnectStopsWhileRunning() {
        screen.excluded.setText("com.example.mail");
        screen.save.performClick();
        assertEquals("com.example.mail", app.getSharedPreferences("settings", 0).getString("excluded_apps", ""));
        assertNull(shadowOf(app).getNextStartedService());
        // running is flipped by hand; the refresh reposts itself every second, so idling one
        // second relabels Connect.
        NorthVPNService.running = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Отключить", screen.connect.getText().toString());
        // While running, Save also asks the service to RESTART, and Connect sends STOP instead of
        // calling next.
        screen.save.performClick();
        assertEquals("RESTART", shadowOf(app).getNextStartedService().getAction());
        screen.connect.performClick();
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Registering mails a link, consuming it signs in, and revoking the only added device leaves
     * an empty list; login mails a fresh link, so a made-up link is refused, and connection is
     * refused while unpaid.
     */
    @Test public void accountCallsReachTheService() throws Exception {
        Account account = new Account("");
        account.register("anna@example.com", "Анна");
        account.consumeLink(ShadowAccount.mailTo("anna@example.com"));
        assertEquals("Анна", new JSONObject(account.me()).getString("name"));
        account.revoke(account.addDevice("Pixel", "a2V5"));
        assertEquals(0, new JSONArray(account.devices()).length());
        account.login("anna@example.com");
        assertThrows(Exception.class, () -> account.consumeLink("northvpn://login/x"));
        assertEquals("Нет оплаченного доступа", assertThrows(Exception.class, () -> account.connection("Pixel")).getMessage());
    }
}
