package com.alviro.alviro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The settings, kept in SharedPreferences.
 */
public class Settings {

    /**
     * The preferences file name. Changing it leaves every stored setting behind.
     */
    public static final String FILE = "alviro";

    /** Which theme was chosen. */
    public static final int THEME_UNSET = -1;
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    /** The usual port of the web server. */
    public static final int USUAL_PORT = 8080;

    /** The smallest sensible port -- above the ones that need privilege. */
    public static final int LEAST_PORT = 1024;

    /** The largest port there is. */
    public static final int MOST_PORT = 65535;

    public int port = USUAL_PORT;
    public boolean https = true;

    public String password = "";

    /** Whether a password is required to get in. */
    public boolean requirePassword = true;

    /** Whether uploading is allowed. */
    public boolean mayUpload = true;

    /** Whether deleting and renaming are allowed. */
    public boolean mayDelete = true;

    /** Whether the server is read-only. */
    public boolean readOnly = false;

    /** Whether the password is shown as plain text. */
    public boolean showPassword = false;

    /** THEME_LIGHT or THEME_DARK once the user has picked one. */
    public int themeMode = THEME_LIGHT;

    /**
     * This is evaluated in the constructor. of() overwrites it along with every other field.
     */
    public String root = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Move an unpicked theme to the one matching the system. Returns the
     * theme that is now set.
     */
    public static int settleTheme(Context context) {
        int mode = of(context).themeMode;
        // Any other value, including THEME_UNSET when nothing is stored, falls through to the
        // system theme.
        if (mode == THEME_LIGHT || mode == THEME_DARK) return mode;
        // Only UI_MODE_NIGHT_YES gives THEME_DARK. Night-no and undefined both give THEME_LIGHT.
        int system = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES
                ? THEME_DARK : THEME_LIGHT;
        // Storing the pick means later calls return it even if the system theme changes.
        store(context).edit().putInt("themeMode", system).apply();
        return system;
    }

    public static SharedPreferences store(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The night mode that forces the given theme. */
    public static int nightMode(int theme) {
        // Anything but THEME_DARK, THEME_UNSET included, forces light.
        return theme == THEME_DARK
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /** A port in the allowed range, or the usual one. */
    public static int sensiblePort(int port) {
        // For example, 80 and 70000 both become 8080, while 1024 and 65535 are kept.
        return port < LEAST_PORT || port > MOST_PORT ? USUAL_PORT : port;
    }

    public static Settings of(Context context) {
        SharedPreferences sp = store(context);
        Settings s = new Settings();
        // A stored port out of range is corrected on read as well.
        s.port = sensiblePort(sp.getInt("port", USUAL_PORT));
        s.https = sp.getBoolean("https", true);
        s.password = sp.getString("password", "");
        s.requirePassword = sp.getBoolean("requirePassword", true);
        s.mayUpload = sp.getBoolean("mayUpload", true);
        s.mayDelete = sp.getBoolean("mayDelete", true);
        s.readOnly = sp.getBoolean("readOnly", false);
        s.showPassword = sp.getBoolean("showPassword", false);
        // Defaults to THEME_UNSET when never stored, so settleTheme can tell an unpicked theme.
        s.themeMode = sp.getInt("themeMode", THEME_UNSET);
        s.root = sp.getString("root",
                Environment.getExternalStorageDirectory().getAbsolutePath());
        return s;
    }

    /**
     * apply writes asynchronously, but a following of() already sees the new values in memory.
     */
    public void save(Context context) {
        // keep a bad value corrected on the way out, not only on the way in
        store(context).edit()
                .putInt("port", sensiblePort(port))
                .putBoolean("https", https)
                .putString("password", password)
                .putBoolean("requirePassword", requirePassword)
                .putBoolean("mayUpload", mayUpload)
                .putBoolean("mayDelete", mayDelete)
                .putBoolean("readOnly", readOnly)
                .putBoolean("showPassword", showPassword)
                .putInt("themeMode", themeMode)
                .putString("root", root)
                .apply();
    }
}
