/*
 * Starts the real file server through ServerService, then talks to it over HTTP and HTTPS on the
 * loopback address. setUp writes two files into the settings' root and sets the fields each test
 * may change; serve() saves them and delivers one START or STOP to a freshly built service, so a
 * test must change the settings before calling serve. tearDown stops the server after each test so
 * the fixed port is free for the next one.
 */
package com.alviro.alviro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The file server, started through ServerService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    /**
     * One fixed port for all tests; tearDown's STOP frees it between tests.
     */
    private static final int PORT = 18432;
    /**
     * The boundary "b" matches what upload() writes.
     */
    private static final String FORM = "multipart/form-data; boundary=b";

    private final Application app = RuntimeEnvironment.getApplication();
    private Settings s;
    private File root;

    @Before public void setUp() throws Exception {
        s = Settings.of(app);
        // The served folder comes from the settings, so files written here are what the server
        // lists.
        root = new File(s.root);
        root.mkdirs();
        Files.writeString(new File(root, "a.txt").toPath(), "alpha");
        Files.writeString(new File(root, "b.txt").toPath(), "beta");
        // These are not stored until serve() saves them.
        s.port = PORT;
        s.https = false;
        s.requirePassword = false;
        s.password = "secret";
    }

    @After public void tearDown() {
        // Runs even after a failed test, so the port is released.
        serve(ServerService.STOP);
    }

    private void serve(String action) {
        // Saved first, because the service reads the stored settings on START.
        s.save(app);
        Robolectric.buildService(ServerService.class,
                new Intent(app, ServerService.class).setAction(action)).create().startCommand(0, 1);
    }

    /** The answer's code and body, as "200 body". */
    private static String http(String method, String path, String body, String password)
            throws Exception {
        // Plain http only; the HTTPS test makes its own connection.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path)
                .openConnection();
        // Redirects are not followed, so a 303 after a POST shows as 303.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (password != null) {
            // Basic credentials with the user "me" and the given password.
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(("me:" + password).getBytes(UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with "--b" is sent as multipart, anything else as a URL-encoded
            // form.
            c.setRequestProperty("Content-Type", body.startsWith("--b")
                    ? FORM : "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        // Answers of 400 and up carry their body in the error stream, which may be null.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
    }

    private static String upload(String name) {
        // One multipart part named "file", whose content is "uploaded".
        return "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\n\r\nuploaded\r\n--b--\r\n";
    }

    @Test public void listsTheFolderAndDownloadsAFile() throws Exception {
        serve(ServerService.START);
        assertTrue(ServerService.isUp());
        String list = http("GET", "/", null, null);
        assertTrue(list, list.startsWith("200 ") && list.contains("a.txt") && list.contains("b.txt"));
        assertEquals("200 beta", http("GET", "/b.txt", null, null));
        // The encoded ".." path must not leave the root.
        assertTrue(http("GET", "/..%2f..%2f..%2fetc/hostname", null, null).startsWith("404"));
    }

    @Test public void letsNobodyInWithoutThePassword() throws Exception {
        s.requirePassword = true;
        serve(ServerService.START);
        assertTrue(http("GET", "/a.txt", null, null).startsWith("401"));
        // A wrong password is refused like no password.
        assertTrue(http("GET", "/a.txt", null, "wrong").startsWith("401"));
        assertEquals("200 alpha", http("GET", "/a.txt", null, "secret"));
    }

    @Test public void uploadsUnlessReadOnly() throws Exception {
        serve(ServerService.START);
        // A successful upload answers with a 303 redirect.
        assertTrue(http("POST", "/", upload("up.txt"), null).startsWith("303"));
        assertEquals("uploaded", Files.readString(new File(root, "up.txt").toPath()));

        s.readOnly = true;
        // Started again without a stop; the test expects the saved readOnly to apply.
        serve(ServerService.START);
        assertTrue(http("POST", "/", upload("no.txt"), null).startsWith("403"));
        // readOnly refuses deletion as well as uploads.
        assertTrue(http("POST", "/", "action=delete&name=a.txt", null).startsWith("403"));
        assertFalse(new File(root, "no.txt").exists());
        assertTrue(new File(root, "a.txt").exists());
    }

    @Test public void renamesAndDeletes() throws Exception {
        serve(ServerService.START);
        http("POST", "/", "action=rename&name=a.txt&to=c.txt", null);
        assertTrue(new File(root, "c.txt").exists());
        http("POST", "/", "action=delete&name=c.txt", null);
        assertFalse(new File(root, "c.txt").exists());
        // ".." is not a name in the folder, so it is not found.
        assertTrue(http("POST", "/", "action=delete&name=..", null).startsWith("404"));
    }

    @Test public void servesHttpsWithTheKeptCertificate() throws Exception {
        s.https = true;
        serve(ServerService.START);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) gives an empty store, so only the kept certificate is trusted.
        trusted.load(null);
        // The server keeps its certificate in the same folder that the screen's new-certificate
        // button empties.
        try (InputStream pem = new FileInputStream(new File(app.getFilesDir(), "certificate/cert.pem"))) {
            trusted.setCertificateEntry("kept",
                    CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + PORT + "/a.txt")
                .openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        // The name check is skipped since the URL holds an IP address; trust still rests on the
        // kept certificate alone.
        c.setHostnameVerifier((host, session) -> true);
        assertEquals(200, c.getResponseCode());
        assertEquals("alpha", new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    @Test public void reportsATakenPort() throws Exception {
        // The port is held while START runs and freed right after.
        try (ServerSocket taken = new ServerSocket(PORT)) {
            serve(ServerService.START);
        }
        assertFalse(ServerService.isUp());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text");
        // The failure is reported in the notification, naming the port.
        assertTrue(text, text.contains("port " + PORT));
    }
}
