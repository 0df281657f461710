/*
 * Stand-in for Chaquopy's Python runtime (com.chaquo.python), which no registry here serves. It
 * runs the app's own Python modules for real: one child process of Debian's python3 that lives as
 * long as the app, with src/main/python and stubs/python on its path, running
 * stubs/python/chaquopy_bridge.py. Each call crosses as one line of JSON and its value comes back
 * the same way; a Python exception comes back as a PyException.
 */
package com.chaquo.python;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Python {
    private static Python instance;

    private final Writer in;
    private final BufferedReader out;

    private Python() throws Exception {
        File home = new File(System.getProperty("user.dir"));
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3",
                new File(home, "stubs/python/chaquopy_bridge.py").getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", new File(home, "src/main/python") + File.pathSeparator
                + new File(home, "stubs/python"));
        Process p = pb.start();
        in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Starts the runtime once; later calls keep the running one. */
    public static synchronized void start() {
        if (instance != null) return;
        try {
            instance = new Python();
        } catch (Exception e) {
            throw new PyException("python3 would not start: " + e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(null, name);
    }

    /** Calls module.attr(*args) in the child process and returns its value. */
    synchronized Object call(String module, String attr, Object[] args) {
        try {
            JSONArray list = new JSONArray();
            for (Object a : args) list.put(a instanceof PyObject ? ((PyObject) a).value : a);
            in.write(new JSONObject().put("module", module).put("attr", attr).put("args", list)
                    + "\n");
            in.flush();
            String line = out.readLine();
            if (line == null) throw new PyException("python3 has ended");
            JSONObject reply = new JSONObject(line);
            if (reply.has("error")) throw new PyException(reply.getString("error"));
            return reply.get("value");
        } catch (PyException e) {
            throw e;
        } catch (Exception e) {
            throw new PyException(e.toString());
        }
    }
}
