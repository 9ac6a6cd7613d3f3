/*
 * Starts the Python server script once per JVM and points the app and the tests at it. start
 * launches the process on a free port, reads the port the server prints, sets the system
 * properties the app reads its URLs from, and registers a shutdown hook. reset and state go
 * through request, which calls start first, so either can be the first call in a run.
 */
package com.app.phlebio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the lab-service replacement (stubs/server) once per test JVM and points the app's
 * settings (AppConstants' system properties) at it.
 */
public final class LabServer {
    /**
     * Null until the first successful start; it then serves both as the cached URL and as the
     * already-started flag.
     */
    private static String base;

    /**
     * synchronized so two callers cannot launch two servers.
     */
    public static synchronized String start() {
        if (base == null) {
            try {
                // Port 0 lets the server choose a free port; its stderr is inherited so its errors
                // show in the test output.
                Process process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
                base = "http://127.0.0.1:" + line.substring("PORT ".length()).trim() + "/";
                // The server process is destroyed when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The properties are set only on the first start, after base is known; later calls
            // reuse them.
            System.setProperty("phlebio.url.domain", base);
            // The geocode URL ends in "latlng=", so the app appends the coordinates after it.
            System.setProperty("phlebio.url.geo", base + "maps/api/geocode/json?latlng=");
        }
        return base;
    }

    /** Puts the server back to its seed data. */
    public static void reset() {
        // The response body is read and dropped; a failing status still throws.
        request("reset", "POST");
    }

    /** The whole state the server holds, with every request it was sent under "requests". */
    public static JSONObject state() {
        try {
            // A body that is not a JSON object becomes an IllegalStateException.
            return new JSONObject(request("state", "GET"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String request(String path, String method) {
        try {
            // start() returns the cached base after the first call, so each request costs one
            // connection only.
            HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                // Every POST here carries an empty body; setDoOutput and writing zero bytes send
                // it as a POST with no content.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new byte[0]);
                }
            }
            // getInputStream throws an IOException for an error status, which is rethrown as
            // UncheckedIOException and fails the test.
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
