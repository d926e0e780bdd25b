/*
 * Base for the Robolectric tests. A static initializer starts an HTTP server on a free local port
 * in the test JVM and puts its address in the system property flair.api.url. Each request with a
 * JSON object body is queued, and tests take the requests in arrival order through nextRequest,
 * nextData and assertNoRequest. Before each test the app's singletons and the queue are reset.
 * boot then creates the app, after which write and stored set its preferences, with or without the
 * app being told.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Boots the app as the phone would, against a local API server that records each request. The
 * server sets a cookie on each answer and rejects paths ending in /rejected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    record Request(String path, String cookie, JSONObject body) {}

    /**
     * Shared by all tests; forgetSingletons empties it so that a test sees only its own requests.
     */
    static final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    static final String API_URL;

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back into API_URL once the
            // server is bound.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                try {
                    requests.add(new Request(exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("Cookie"),
                            new JSONObject(new String(body, StandardCharsets.UTF_8))));
                } catch (Exception e) {
                    // A body that is not a JSON object, an empty one included, is not queued and
                    // gets no answer from this handler.
                    throw new IOException(e);
                }
                // Paths ending in /rejected get 422 with the error document; all others get 201
                // with the request body echoed back and a session cookie.
                if (exchange.getRequestURI().getPath().endsWith("/rejected")) {
                    body = "{\"errors\":[{\"detail\":\"not valid\"}]}".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(422, body.length);
                } else {
                    exchange.getResponseHeaders().add("Set-Cookie", "api-session=1; Path=/");
                    exchange.sendResponseHeaders(201, body.length);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            API_URL = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("flair.api.url", API_URL);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    MainApplication app;

    /** The app's singletons outlive a test: each test starts them afresh. */
    @Before
    public void forgetSingletons() {
        // Without this reset, state built by an earlier test's app would carry over through these
        // statics.
        ReflectionHelpers.setStaticField(FlairClient.class, "singleton", null);
        ReflectionHelpers.setStaticField(FlairPreferences.class, "singleton", null);
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        requests.clear();
    }

    MainApplication boot() {
        // Also sets the app field that prefs, write and stored depend on.
        return app = Phone.boot(true);
    }

    SharedPreferences prefs() {
        return FlairPreferences.getPreferences(app).getPreferences();
    }

    /** Writes preferences as the JavaScript side does; the app reacts to each. */
    void write(String... keyValues) {
        SharedPreferences.Editor editor = prefs().edit();
        // Key, value pairs: write("a", "1", "b", "2") stores two strings, and an odd count fails
        // on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    /** Preferences that an earlier run left, stored before the app's start is handled. */
    void stored(String... keyValues) {
        // With the app unhooked as a listener, it is not told of these values and meets them only
        // when it reads preferences itself.
        prefs().unregisterOnSharedPreferenceChangeListener(app);
        write(keyValues);
        prefs().registerOnSharedPreferenceChangeListener(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Request nextRequest(String path) throws InterruptedException {
        // Waits up to 10 seconds; a timeout or a different path fails the test.
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request for " + path, request);
        assertEquals(path, request.path());
        return request;
    }

    /** The "data" of the next request's body: one resource, or the first of several. */
    static JSONObject nextData(String path) throws Exception {
        JSONObject body = nextRequest(path).body();
        // optJSONArray gives null when data is absent or not an array; data must then be one
        // object, or getJSONObject throws.
        JSONArray several = body.optJSONArray("data");
        return several == null ? body.getJSONObject("data") : several.getJSONObject(0);
    }

    static void assertNoRequest() throws InterruptedException {
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Runs the main looper, where Volley delivers answers, until the message is logged. */
    static void awaitLog(String message) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds, each of which idles the main looper.
        for (int i = 0; i < 200 && !logged(message); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(message, logged(message));
    }
}
