/*
 * Launcher screen built in code: a status line that follows NorthVPNService.message every second
 * while visible, a code field, Connect, and the excluded-apps editor. Connect takes the step that
 * ConnectionFlow picks; activating or resuming runs on the worker thread.
 */
package ru.meltario.northvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.Account;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    TextView status;
    EditText code, excluded;
    Button connect, save;
    /** Set once VPN consent is given, so the next step connects. */
    private boolean pendingConnect;
    private String shown;
    /** Shows the service's message only when it changed, so the screen's own messages stay. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!NorthVPNService.message.equals(shown)) status.setText(shown = NorthVPNService.message);
            connect.setText(NorthVPNService.running ? "Отключить" : "Подключить");
            timer.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        status = new TextView(this);
        code = new EditText(this);
        code.setHint("Код доступа");
        connect = new Button(this);
        connect.setOnClickListener(view -> {
            if (NorthVPNService.running) startService(new Intent(this, NorthVPNService.class).setAction("STOP")); else next();
        });
        excluded = new EditText(this);
        excluded.setHint("Исключённые приложения, по одному на строку");
        excluded.setText(getSharedPreferences("settings", MODE_PRIVATE).getString("excluded_apps", ""));
        save = new Button(this);
        save.setText("Сохранить исключения");
        save.setOnClickListener(view -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit().putString("excluded_apps", excluded.getText().toString()).apply();
            if (NorthVPNService.running) startService(new Intent(this, NorthVPNService.class).setAction("RESTART"));
        });
        for (View view : new View[] {status, code, connect, excluded, save}) root.addView(view);
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); timer.post(refresh); }
    @Override protected void onPause() { timer.removeCallbacks(refresh); super.onPause(); }
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Takes ConnectionFlow's step; activating or resuming saves the session and profile in Vault,
     * then asks for consent.
     */
    private void next() {
        JSONObject saved;
        try { saved = new Vault(this).read(); } catch (Exception error) { status.setText(NorthVPNService.safe(error)); return; }
        String key = code.getText().toString().trim(), session = saved.optString("session");
        ConnectionFlow.Step step = ConnectionFlow.step(pendingConnect, !session.isEmpty(), !key.isEmpty(), saved.has("profile"));
        if (step == ConnectionFlow.Step.NEED_CODE) { status.setText("Введите код доступа"); return; }
        if (step == ConnectionFlow.Step.CONNECT) { pendingConnect = false; startService(new Intent(this, NorthVPNService.class)); return; }
        worker.execute(() -> { try {
            Account account = new Account(session);
            if (step == ConnectionFlow.Step.ACTIVATE) account.activateCode(key);
            saved.put("session", account.session()).put("profile", new JSONObject(account.connection(Build.MODEL)));
            new Vault(this).write(saved);
            timer.post(this::consent);
        } catch (Exception error) { timer.post(() -> status.setText(NorthVPNService.safe(error))); } });
    }

    /** Asks for VPN consent; a null Intent means it was given before. */
    private void consent() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, 1); else { pendingConnect = true; next(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == 1 && result == RESULT_OK) { pendingConnect = true; next(); }
    }
}
