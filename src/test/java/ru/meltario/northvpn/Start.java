/*
 * The start: Robolectric plays the device and launches MainActivity. With -Dcode=… it types the
 * code and taps Connect; then it prints what the screen shows. Run it as the README says.
 */
package ru.meltario.northvpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() {
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            screen.code.setText(code);
            CharSequence before = screen.status.getText();
            screen.connect.performClick();
            await(() -> screen.status.getText() != before);
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            TextView view = (TextView) root.getChildAt(i);
            System.out.println(view.getClass().getSimpleName() + ": " + view.getText() + " (" + view.getHint() + ")");
        }
    }

    /** Runs the main looper's due tasks until done holds, for up to five seconds. */
    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("Не дождались");
    }
}
