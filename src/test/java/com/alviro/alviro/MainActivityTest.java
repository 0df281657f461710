/*
 * Drives MainActivity under Robolectric and checks what each button does to the stored settings,
 * the screen and ServerService. Because Robolectric runs no services by itself,
 * runStartsAndStopsTheServer builds ServerService and hands it each intent the screen sent, and it
 * waits on the main looper for the one-second tick to update the state. close() destroys the
 * screen after every test, so each test must open one.
 */
package com.alviro.alviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Settings.of(app) reads the same stored settings the screen saves into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> screen;

    private MainActivity open() {
        // Also keeps the controller for close().
        return (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Ends the screen, so that a later change of night mode does not recreate it. */
    @After public void close() {
        screen.pause().stop().destroy();
    }

    /** Delivers the intent the screen sent to ServerService, as the system would. */
    private void deliver(ServiceController<ServerService> service) {
        // Takes the oldest intent the screen sent, so each call must follow exactly one press of
        // run.
        Intent sent = shadowOf(app).getNextStartedService();
        service.withIntent(sent).startCommand(0, 1);
    }

    @Test public void runStartsAndStopsTheServer() throws Exception {
        MainActivity a = open();
        ((EditText) a.findViewById(R.id.port)).setText("18431");
        TextView state = a.findViewById(R.id.state);
        TextView run = a.findViewById(R.id.run);
        assertEquals("Idle", state.getText().toString());

        run.performClick();
        // Built after the click; the click only queued the intent, and deliver() runs it.
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class);
        service.create();
        deliver(service);
        assertTrue(ServerService.isUp());
        // The label changes on the screen's tick, not at the click, hence the wait.
        Wait.until(() -> state.getText().toString().equals("Serving"));
        assertEquals("Stop", run.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text");
        // With default settings the address is expected to use https.
        assertTrue(text, text.startsWith("https://") && text.endsWith(":18431/"));

        run.performClick();
        deliver(service);
        // isUp is read right after the stop is delivered, so the service must stop synchronously.
        assertFalse(ServerService.isUp());
        Wait.until(() -> state.getText().toString().equals("Idle"));
    }

    @Test public void saveCorrectsABadPort() {
        MainActivity a = open();
        EditText port = a.findViewById(R.id.port);
        // 80 is outside what sensiblePort allows, so it becomes USUAL_PORT.
        port.setText("80");
        a.findViewById(R.id.save).performClick();
        assertEquals(Settings.USUAL_PORT, Settings.of(app).port);
        // The field shows the corrected port, and the saved value matches.
        assertEquals("8080", port.getText().toString());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void themeSwitchesBetweenLightAndDark() {
        MainActivity a = open();
        // Without the night qualifier, an unpicked theme settles to light.
        assertEquals(Settings.THEME_LIGHT, Settings.of(app).themeMode);
        a.findViewById(R.id.theme).performClick();
        assertEquals(Settings.THEME_DARK, Settings.of(app).themeMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark theme", a.findViewById(R.id.theme).getContentDescription());
    }

    @Test public void passwordIsShownHiddenAndRenewed() {
        MainActivity a = open();
        EditText password = a.findViewById(R.id.password);
        TextView peek = a.findViewById(R.id.peek);
        String first = password.getText().toString();
        // Matches the 10 characters newPassword draws.
        assertEquals(10, first.length());
        peek.performClick();
        assertEquals("Hide", peek.getText().toString());
        // Only the variation bits are compared, since the class bits stay TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        peek.performClick();
        assertEquals("Show", peek.getText().toString());
        a.findViewById(R.id.new_password).performClick();
        // Two random 10-character passwords are expected to differ.
        assertNotEquals(first, password.getText().toString());
    }

    @Test public void newCertificateDropsTheKeptOne() throws Exception {
        MainActivity a = open();
        File kept = new File(app.getFilesDir(), "certificate/cert.pem");
        // The folder is made here, so the click finds a file to delete.
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        a.findViewById(R.id.new_certificate).performClick();
        assertFalse(kept.exists());
    }

    @Test public void grantAsksForAllFilesAccess() {
        MainActivity a = open();
        a.findViewById(R.id.grant).performClick();
        // Expects the all-files intent, which means Robolectric runs this test on Android 11 or
        // later; performClick works even while the button is hidden.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * The night qualifier puts the system in dark mode before the screen opens.
     */
    @Config(qualifiers = "night")
    @Test public void anUnpickedThemeFollowsTheSystem() {
        open();
        assertEquals(Settings.THEME_DARK, Settings.of(app).themeMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
