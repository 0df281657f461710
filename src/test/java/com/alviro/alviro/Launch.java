package com.alviro.alviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts AlviRo with Robolectric as its host, doing the system's part only: it builds
 * MainActivity, presses run, hands the intents the screen sends to ServerService, and keeps the
 * main looper running while the server serves, printing the screen's state, address and password. Enter or
 * the end of input stops the server and the app. Not a test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class).create();
        TextView state = activity.findViewById(R.id.state);
        TextView address = activity.findViewById(R.id.address);
        TextView password = activity.findViewById(R.id.password);
        AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            try {
                System.in.read();
            } catch (Exception ignored) {
            }
            done.set(true);
        }).start();

        activity.findViewById(R.id.run).performClick();
        String shown = "";
        boolean stopping = false;
        while (true) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(i).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = state.getText() + "  " + address.getText() + "  password: " + password.getText();
            if (!now.equals(shown)) System.out.println(shown = now);
            if (stopping && now.startsWith(activity.getString(R.string.idle))) break;
            if (done.get() && !stopping) {
                stopping = true;
                if (ServerService.isUp()) activity.findViewById(R.id.run).performClick();
            }
            Thread.sleep(100);
        }
    }
}
