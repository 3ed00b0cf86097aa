/*
 * Helpers shared by the tests. They include a callback that records answers, a JUnit rule that
 * keeps EventBus posts, a polling wait with a 5-second limit, and a lookup in TSLog's table. A
 * local HTTP server records POST bodies and answers with a settable status. The lists are
 * CopyOnWriteArrayList because the library's worker threads and the server thread add to them
 * while the test thread reads.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.ExternalResource;

/** What the tests share: waiting on the thread pool, the answers and events, and the app's server on 127.0.0.1. */
public class TestSupport {
    /** A TSCallback that notes each answer. */
    public static class Answers implements TSCallback {
        /**
         * Answers can arrive from another thread while a test polls the size.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            list.add("success");
        }

        @Override
        public void onFailure(String error) {
            // The error text is dropped; only the outcome is recorded.
            list.add("failure");
        }
    }

    /** Keeps the TSLocations and GeofenceEvents posted on EventBus during a test. */
    public static class Posted extends ExternalResource {
        private final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            events.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }

        /**
         * Returns the posted events of that type, in the order they were posted.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }

        @Override
        protected void before() {
            // Registered before the test body so its first post is caught. It is unregistered in
            // after() so this instance stops receiving from the shared default bus.
            EventBus.getDefault().register(this);
        }

        @Override
        protected void after() {
            EventBus.getDefault().unregister(this);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true returns at
        // once. Otherwise it is polled every 10 ms until the 5-second limit, then fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The next service the app stopped, once it has. */
    public static Intent awaitStoppedService(Application app) throws InterruptedException {
        // The one-element array lets the lambda hand back the intent it fetched.
        // getNextStoppedService consumes what it returns, so each call yields a later stop.
        Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        return stopped[0];
    }

    /** Whether TSLog kept a record of that level whose message holds the text. */
    public static boolean logged(Context context, int level, String text) {
        // Reads every log row. Try-with-resources closes the cursor even on the early return.
        try (Cursor log = SQLQuery.create().run(DatabaseHelper.getInstance(context).getReadableDatabase())) {
            while (log.moveToNext()) {
                // contains("") holds for any message, so an empty text matches on level alone.
                if (log.getInt(log.getColumnIndexOrThrow("level")) == level
                        && log.getString(log.getColumnIndexOrThrow("message")).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Keeps the bodies POSTed to it and answers with the given status. */
    public static class Server implements AutoCloseable {
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        public volatile int status = 200;
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 lets the system choose a free port, and url() reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The status is read on each request, so changing it affects the next request. A
                // length of -1 sends no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // Stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
