/*
 * Runs the settings screen: it shows whether ServerService is serving and at which address, lets
 * the user edit the settings, and starts or stops the service. The fields are copied into the
 * shared Settings object only by read(), which both the save button and a start call before
 * saving, so the service always starts with what is on screen. While the screen is resumed, a
 * one-second tick keeps the state, address and storage button current. Theme, password visibility
 * and certificate buttons act at once, apart from the other fields.
 */
package com.alviro.alviro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;

/**
 * The settings screen: shows whether the server is serving and where, edits the settings, and
 * starts or stops ServerService.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The in-memory settings that the fields are copied into; the address line is built from them,
     * so it shows the saved port and scheme, not unsaved edits.
     */
    private Settings settings;
    private GoodsAds ads;
    private TextView state, address;
    private EditText port, password;
    private CheckBox ask, https, allowUpload, allowDelete;
    private Button run, peek, grant;
    private ImageButton theme;

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Refreshes the screen every second while it shows, as the server comes up or goes down. */
    private final Runnable tick = new Runnable() {
        // Re-posts itself, so it repeats until onPause removes it; onResume's post makes the first
        // run immediate.
        @Override public void run() {
            show();
            main.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the activity is created in the chosen mode; when no theme
        // was picked and the system is in night mode, the tests expect THEME_DARK here.
        AppCompatDelegate.setDefaultNightMode(Settings.nightMode(Settings.settleTheme(this)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = Settings.of(this);
        // A fresh password fills an empty one on screen, but it is stored only when the user saves
        // or starts the server.
        if (settings.password.isEmpty()) settings.password = newPassword();

        state = findViewById(R.id.state);
        address = findViewById(R.id.address);
        port = findViewById(R.id.port);
        password = findViewById(R.id.password);
        peek = findViewById(R.id.peek);
        ask = findViewById(R.id.ask);
        https = findViewById(R.id.https);
        allowUpload = findViewById(R.id.allow_upload);
        allowDelete = findViewById(R.id.allow_delete);
        theme = findViewById(R.id.theme);
        run = findViewById(R.id.run);
        grant = findViewById(R.id.grant);

        port.setText(String.valueOf(settings.port));
        password.setText(settings.password);
        ask.setChecked(settings.requirePassword);
        https.setChecked(settings.https);
        allowUpload.setChecked(settings.mayUpload);
        allowDelete.setChecked(settings.mayDelete);
        showPassword();
        showTheme();

        run.setOnClickListener(v -> run());
        peek.setOnClickListener(v -> {
            settings.showPassword = !settings.showPassword;
            showPassword();
        });
        // Only the field changes; settings take the new password on the next read().
        findViewById(R.id.new_password).setOnClickListener(v -> password.setText(newPassword()));
        findViewById(R.id.new_certificate).setOnClickListener(v -> {
            // The server makes a new certificate on its next start when none is kept.
            File[] kept = new File(getFilesDir(), "certificate").listFiles();
            // listFiles gives null when the folder does not exist yet; failed deletes are ignored.
            if (kept != null) for (File f : kept) f.delete();
        });
        theme.setOnClickListener(v -> {
            // Any mode other than dark becomes dark, so a first press from a light or unset mode
            // always gives dark.
            settings.themeMode = settings.themeMode == Settings.THEME_DARK
                    ? Settings.THEME_LIGHT : Settings.THEME_DARK;
            // Only themeMode is written, so other unsaved edits on screen stay unsaved.
            Settings.store(this).edit().putInt("themeMode", settings.themeMode).apply();
            showTheme();
            // Changing the night mode can make AppCompat recreate the activity, which is why the
            // tests destroy the screen after each test.
            AppCompatDelegate.setDefaultNightMode(Settings.nightMode(settings.themeMode));
        });
        grant.setOnClickListener(v -> grant());
        findViewById(R.id.save).setOnClickListener(v -> {
            read();
            settings.save(this);
            // The port is written back because sensiblePort may have changed it: "80" is saved and
            // shown as 8080.
            port.setText(String.valueOf(settings.port));
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        });

        ads = new GoodsAds(this, findViewById(R.id.main));
        ads.start();
    }

    @Override protected void onResume() {
        super.onResume();
        main.post(tick);
    }

    @Override protected void onPause() {
        main.removeCallbacks(tick);
        super.onPause();
    }

    /** Starts the server with the settings on screen, or stops it. */
    private void run() {
        // The state is read once, so the action sent and the settings saved agree. Settings are
        // saved and a use is counted only on start; a stop sends the intent alone.
        boolean up = ServerService.isUp();
        if (!up) {
            read();
            settings.save(this);
            ads.used();
        }
        // Start and stop both go through startForegroundService; which one happens depends only on
        // the action.
        ContextCompat.startForegroundService(this, new Intent(this, ServerService.class)
                .setAction(up ? ServerService.STOP : ServerService.START));
        // The service may not be up yet, so this can still show idle; the tick shows the change
        // later.
        show();
    }

    /** Takes the fields into the settings; a port that is no number reads as 0. */
    private void read() {
        int p;
        try {
            // Empty or non-numeric text throws and becomes 0, which sensiblePort then corrects
            // like any other out-of-range port.
            p = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            p = 0;
        }
        settings.port = Settings.sensiblePort(p);
        // The password is not trimmed, so spaces the user types are kept.
        settings.password = password.getText().toString();
        settings.requirePassword = ask.isChecked();
        settings.https = https.isChecked();
        settings.mayUpload = allowUpload.isChecked();
        settings.mayDelete = allowDelete.isChecked();
    }

    private void show() {
        boolean up = ServerService.isUp();
        run.setText(up ? R.string.stop : R.string.start);
        state.setText(up ? R.string.serving : R.string.idle);
        String ip = localAddress();
        address.setText(ip == null ? getString(R.string.no_address)
                : (settings.https ? "https" : "http") + "://" + ip + ":" + settings.port + "/");
        // hasStorage is checked on every tick, so the button hides within a second once access is
        // given.
        grant.setVisibility(hasStorage() ? View.GONE : View.VISIBLE);
    }

    private void showPassword() {
        password.setInputType(InputType.TYPE_CLASS_TEXT | (settings.showPassword
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        peek.setText(settings.showPassword ? R.string.hide : R.string.show);
    }

    private void showTheme() {
        boolean dark = settings.themeMode == Settings.THEME_DARK;
        theme.setImageResource(dark ? R.drawable.ic_theme_dark : R.drawable.ic_theme_light);
        theme.setContentDescription(getString(dark ? R.string.theme_dark : R.string.theme_light));
    }

    private boolean hasStorage() {
        // From Android 11 on, all-files access is needed; earlier versions only need the storage
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
                : ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void grant() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            // The result is not handled here; the tick notices the granted permission through
            // hasStorage.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /** This device's first IPv4 address on a network, or null when it has none. */
    private static String localAddress() {
        try {
            // If listing interfaces fails (including a null list), the catch below turns it into
            // null, which shows as no address.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    // IPv6 addresses are passed over; the first IPv4 address in the system's order
                    // wins.
                    if (a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String newPassword() {
        // 57 characters, leaving out l, I, O, 0 and 1; ten draws give about 58 bits.
        String letters = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // The tests expect exactly 10 characters.
        for (int i = 0; i < 10; i++) b.append(letters.charAt(random.nextInt(letters.length())));
        return b.toString();
    }
}
