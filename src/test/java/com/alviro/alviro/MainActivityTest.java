package com.alviro.alviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the intent the screen sent to ServerService, as the system would. */
    private void deliver(ServiceController<ServerService> service) {
        Intent sent = shadowOf(app).getNextStartedService();
        service.withIntent(sent).startCommand(0, 1);
    }

    @Test public void runStartsAndStopsTheServer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.port)).setText("18431");
        TextView state = a.findViewById(R.id.state);
        TextView run = a.findViewById(R.id.run);
        assertEquals("Idle", state.getText().toString());

        run.performClick();
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class);
        service.create();
        deliver(service);
        assertTrue(ServerService.isUp());
        Wait.until(() -> state.getText().toString().equals("Serving"));
        assertEquals("Stop", run.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text");
        assertTrue(text, text.startsWith("https://") && text.endsWith(":18431/"));

        run.performClick();
        deliver(service);
        assertFalse(ServerService.isUp());
        Wait.until(() -> state.getText().toString().equals("Idle"));
    }

    @Test public void saveCorrectsABadPort() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText port = a.findViewById(R.id.port);
        port.setText("80");
        a.findViewById(R.id.save).performClick();
        assertEquals(Settings.USUAL_PORT, Settings.of(app).port);
        assertEquals("8080", port.getText().toString());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void themeSwitchesBetweenLightAndDark() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.THEME_LIGHT, Settings.of(app).themeMode);
        a.findViewById(R.id.theme).performClick();
        assertEquals(Settings.THEME_DARK, Settings.of(app).themeMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark theme", a.findViewById(R.id.theme).getContentDescription());
    }

    @Config(qualifiers = "night")
    @Test public void anUnpickedThemeFollowsTheSystem() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Settings.THEME_DARK, Settings.of(app).themeMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
