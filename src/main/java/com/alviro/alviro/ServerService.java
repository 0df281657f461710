package com.alviro.alviro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.util.Map;

/**
 * Runs the web server. It sits as a foreground service, and holds a wake lock
 * and a Wi-Fi lock while serving.
 * <p>
 * Started and stopped through the START and STOP intents.
 */
public class ServerService extends Service {

    /** Ask for the server to start serving. */
    public static final String START = "com.alviro.START";
    /** Ask for a running server to stop. */
    public static final String STOP = "com.alviro.STOP";

    /** Whether the server is believed to be up. */
    private static volatile boolean up = false;

    /** Whether the server is believed to be up. */
    public static boolean isUp() {
        return up;
    }

    private static final String CHANNEL = "alviro.server";
    private static final int NOTE_ID = 41;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system sends when it restarts a sticky service, counts as START,
        // so the server comes back up rather than stopping.
        if (STOP.equals(intent == null ? START : intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        Settings s = Settings.of(this);
        startForeground(NOTE_ID, note(s, "starting..."));
        try {
            // The arguments are passed by position, so their order has to stay in step with the
            // parameters of start in the server module. The result is a dict, read as a Java map.
            Map<PyObject, PyObject> result = Python.getInstance().getModule("server")
                    .callAttrThrows("start",
                    s.port, s.https, s.password, s.root,
                    // where the server keeps its certificate, private to the app
                    getFilesDir().getAbsolutePath() + "/certificate",
                    s.requirePassword, s.mayUpload, s.mayDelete, s.readOnly, false).asMap();
            // Keys are looked up as Python strings. A missing key gives null, which reads as not
            // running, no error and no address.
            PyObject running = result.get(PyObject.fromJava("running"));
            boolean ok = running != null && running.toBoolean();
            PyObject error = result.get(PyObject.fromJava("error"));
            String why = error == null ? "" : error.toString();
            PyObject urls = result.get(PyObject.fromJava("urls"));
            // Only the first URL goes in the notification.
            String address = urls == null || urls.asList().isEmpty()
                    ? "" : urls.asList().get(0).toString();
            up = ok;
            if (!ok) {
                Log.e("AlviRo", "the server did not start: " + why);
                // The failure text replaces the notification before stopForeground(false), which
                // leaves it on screen after the service stops.
                startForeground(NOTE_ID, note(s,
                        why.isEmpty() ? "could not start" : why));
                release();
                stopForeground(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            startForeground(NOTE_ID, note(s, address.isEmpty() ? "running" : address));
            hold();
        } catch (Throwable t) {
            Log.e("AlviRo", "the server would not start", t);
            up = false;
            startForeground(NOTE_ID, note(s, "could not start"));
            // As when the module reports a failure: no locks, no restart, the note left on screen.
            release();
            stopForeground(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system restart the service with a null intent, which is then taken
        // as a start.
        return START_STICKY;
    }

    /**
     * Shut the server down and give the service back to the system. A failure
     * to stop the server is only logged.
     */
    private void stop() {
        try {
            Python.getInstance().getModule("server").callAttr("stop");
        } catch (Throwable t) {
            Log.e("AlviRo", "trouble stopping", t);
        }
        // This is cleared even when the Python stop threw.
        up = false;
        release();
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // shut a running server down rather than only release the locks
        if (up) {
            stop();
        } else {
            release();
        }
        super.onDestroy();
    }

    /** Hold the wifi and the CPU awake while serving. */
    private void hold() {
        // The null checks keep a repeated START from creating and acquiring a second lock.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "alviro");
                // Not reference-counted, so one release frees it however often it was acquired.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running with the screen off.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlviRo:serving");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    private void release() {
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Clearing both lets hold create fresh locks on the next start.
        wifiLock = null;
        wakeLock = null;
    }

    /** The notification a foreground service must show. */
    private Notification note(Settings s, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26 on. Creating an existing channel again on each call keeps its
        // current settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "File server", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while the server is running");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        // Request codes 0 and 1 keep this and the stop intent distinct. FLAG_IMMUTABLE is required
        // from API 31 on.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // stop the server straight from the notification
        PendingIntent halt = PendingIntent.getService(this, 1,
                new Intent(this, ServerService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return b.setContentTitle("AlviRo is serving")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop", halt).build())
                .build();
    }
}
