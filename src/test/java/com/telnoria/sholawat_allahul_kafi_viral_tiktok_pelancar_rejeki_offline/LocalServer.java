/*
 * Serves fixed responses from the JDK's built-in HTTP server, so download code can be tested
 * against a real socket. Port 0 lets the system pick a free port. url() builds absolute URLs from
 * the port actually bound, and close() stops the server.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 at a free port: /audio/NAME is 200,000 bytes of audio/mpeg, /page/NAME is text/html, the rest is 404. */
final class LocalServer implements AutoCloseable {
    static final int AUDIO_BYTES = 200_000;
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body length decides the reply. Audio paths get AUDIO_BYTES zero bytes, page
            // paths get 100, and anything else gets 0 bytes, which becomes a 404.
            byte[] body = new byte[path.startsWith("/audio/") ? AUDIO_BYTES : path.startsWith("/page/") ? 100 : 0];
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/audio/") ? "audio/mpeg" : "text/html");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
