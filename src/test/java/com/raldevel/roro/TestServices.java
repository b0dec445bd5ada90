package com.raldevel.roro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test starts, as the system would, and records the local
 * broadcasts that they send.
 */
final class TestServices {

    /**
     * Served as the audio body; it only needs to be bytes, not a playable file.
     */
    static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes();

    private TestServices() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, where local broadcasts arrive, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds at the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs each service started so far, and those that their results start, one after another. */
    static void runStarted() {
        // Services started while one runs join the queue and are taken in the same loop, until
        // none is left.
        for (Intent intent; null != (intent = shadowOf(app()).getNextStartedService()); ) {
            run(intent);
        }
    }

    /** Creates the service that the intent names, starts it, and waits until it stops itself. */
    static void run(Intent intent) {
        try {
            // The intent needs an explicit component naming a Service subclass; otherwise this
            // throws.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // A service that never calls stopSelf makes this fail as timed out.
            await(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves /song.mp3 as audio and /page.html as a web page on 127.0.0.1. */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in ".html" gets the page, and every other path gets SONG.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = page ? "<html></html>".getBytes() : SONG;
            // The exact length is sent, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();
        private final String prefix;

        Recorder(String prefix, String... actions) {
            this.prefix = prefix;
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(prefix + action);
            }
            // An intent that has categories matches only if the filter has all of them, so this
            // also admits broadcasts marked with the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are kept in arrival order and never cleared, so last() searches from the
            // end.
            received.add(intent);
        }

        /** The last broadcast of that action, or null. */
        Intent last(String action) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if ((prefix + action).equals(received.get(i).getAction())) {
                    return received.get(i);
                }
            }
            return null;
        }

        void unregister() {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(this);
        }
    }
}
