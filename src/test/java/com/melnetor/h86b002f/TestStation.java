/*
 * Runs a local HTTP server on the host and port of APIManager.SERVER_URL so a test can script the
 * replies. The test fills answers by path through answer or answerImage, the code under test makes
 * requests, and the handler logs each path in requests and replies with the stored bytes or a 404.
 * waitFor drives Robolectric's main looper between checks, so main-thread callbacks run while the
 * server answers on its own thread.
 */
package com.melnetor.h86b002f;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A test's own station server on APIManager's address: answers by path, and the paths asked for.
 */
class TestStation {
    /**
     * Keys are paths without the leading slash; the map is concurrent because the server thread
     * reads it while the test writes.
     */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestStation() throws IOException {
        URL url = new URL(APIManager.SERVER_URL);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // Dropping the slash turns "/NowPlaying" into the key "NowPlaying"; getPath
                // excludes any query string.
                String path = exchange.getRequestURI().getPath().substring(1);
                requests.add(path);
                byte[] body = answers.get(path);
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    void answer(String path, String body) {
        answers.put(path, body.getBytes());
    }

    void answerImage(String path) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, so this is an 8×8 black PNG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        answers.put(path, png.toByteArray());
    }

    void stop() {
        // Frees the port, so a later TestStation can bind the same address.
        server.stop(0);
    }

    /**
     * Runs the main looper, moving the clock on by clockStep ms each round, until the condition
     * holds; worker threads get real time meanwhile.
     */
    static void waitFor(long clockStep, Callable<Boolean> condition) throws Exception {
        // 200 rounds with 50 ms sleeps give the 10 s in the failure message, while the looper
        // clock advances 200 × clockStep in total.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(clockStep, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }
}
