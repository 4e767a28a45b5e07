package com.jalrovel.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Shared by the tests: waiting on the app's threads, dialogs, and files served from 127.0.0.1. */
final class TestSupport {
    private TestSupport() {}

    /**
     * Runs the main looper in 10 ms steps of its clock until the condition holds; the app's
     * network work and ExoPlayer's playback run on threads of their own.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The latest dialog still showing, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static String dialogMessage() {
        Dialog d = dialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses a button of the latest dialog; the dialog handles the press on the main looper. */
    static void clickDialog(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A port on 127.0.0.1 where nothing listens, so requests fail at once. */
    static void serverDown() {
        System.setProperty("iptv.server", "http://127.0.0.1:1");
    }

    /**
     * Serves the bytes put under each path from 127.0.0.1 (the query is ignored); other paths give
     * 404. Paths under /live/ are sent without a length, as a live stream is. Counts the requests.
     */
    static final class Files {
        final Map<String, byte[]> paths = new ConcurrentHashMap<>();
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        final HttpServer server;

        Files() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                byte[] body = paths.get(path);
                if (body == null) ex.sendResponseHeaders(404, -1);
                else { ex.sendResponseHeaders(200, path.startsWith("/live/") ? 0 : body.length); ex.getResponseBody().write(body); }
                ex.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop() {
            server.stop(0);
        }
    }
}
