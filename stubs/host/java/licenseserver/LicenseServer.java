/*
 * Stand-in for the licence server, which can't be reached from here: a loopback HTTP server at the
 * address of the setting licensing.server (see pom.xml). It always refuses: it gives the server
 * time and a session token as the client's protocol expects, answers every licence lookup with
 * "No license", and answers an activation-code request with the request code that the user has to
 * quote to get a licence.
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class LicenseServer {

    private static HttpServer server;

    private LicenseServer() {}

    /** Starts the server once per process, at the host and port of licensing.server. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI address = URI.create(System.getProperty("licensing.server"));
        try {
            server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        } catch (BindException e) {
            // already listening: Robolectric loads this class once per sandbox, in one process
            return;
        }
        server.createContext("/auth/v1/startToken",
                exchange -> reply(exchange, "{\"startToken\":" + System.currentTimeMillis() + "}"));
        server.createContext("/auth/v1/issueToken",
                exchange -> reply(exchange, "{\"token\":\"" + UUID.randomUUID() + "\"}"));
        server.createContext("/license/v1/get/", exchange -> reply(exchange, "{\"error\":\"No license\"}"));
        // /license/v1/code/<productId>/<probe>: the request code names the product and the probe
        server.createContext("/license/v1/code/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            reply(exchange, "{\"requestCode\":\"REQ-" + path[4] + "-" + path[5] + "\"}");
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
