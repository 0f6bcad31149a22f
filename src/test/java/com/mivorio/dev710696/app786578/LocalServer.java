/*
 * Answers HTTP requests on the loopback address with canned responses that tests register per
 * path, and counts every request per path. Each request is counted first, may then wait on the
 * gate latch, and finally gets its registered response or an empty 404. A test can therefore see
 * that a request arrived while its answer is still held back.
 */
package com.mivorio.dev710696.app786578;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine for the example hosts the app's tracks name; the tests' hosts
 * file maps those names to 127.0.0.1.
 */
final class LocalServer implements AutoCloseable {
    private static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** While set, answers wait for it. */
    volatile CountDownLatch gate;

    private final HttpServer server;
    private final Map<String, Response> responses = new ConcurrentHashMap<String, Response>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();

    LocalServer(int port) throws IOException {
        // Bound to loopback only; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // Read once, so the null check and the wait use the same latch even if a test changes
            // gate meanwhile.
            CountDownLatch latch = gate;
            if (latch != null) {
                try {
                    // Waits at most 10 seconds and then answers anyway, so a test that never
                    // releases the gate still ends.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Response response = responses.get(path);
            if (response == null) {
                response = new Response(404, "text/plain", new byte[0]);
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            // A length of -1 tells HttpServer there is no body, as for the empty 404, since 0
            // would mean a chunked body.
            exchange.sendResponseHeaders(response.status, response.body.length > 0 ? response.body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        });
        server.start();
    }

    /**
     * Replaces any earlier response for the path; later requests get the new one.
     */
    LocalServer serve(String path, int status, String type, byte[] body) {
        responses.put(path, new Response(status, type, body));
        return this;
    }

    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * 0 for a path never requested.
     */
    int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count != null ? count.get() : 0;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
