/*
 * Stand-in for the program's servers on the *.example hosts (update/push config first; other
 * endpoints are added as paths). One HTTPS server on 127.0.0.1:443 with a self-made certificate
 * (standin.p12 beside this file). The code's URLs stay as written: the run resolves their hosts to
 * 127.0.0.1 with -Djdk.net.hosts.file=stubs/com/renvozo/server/hosts and trusts the certificate
 * with -Djavax.net.ssl.trustStore=stubs/com/renvozo/server/standin.p12 (surefire argLine in pom.xml).
 */
package com.renvozo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()}, give each endpoint its path ({@link #servePullConfig} or
 * {@link #handle}), {@link #stop()} when done.
 */
public final class StandInServer {

    public static final int PORT = 443;
    private static final String KEY_STORE = "stubs/com/renvozo/server/standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    /** Parallel runs on one machine share the port: wait this long for it to come free. */
    private static final long BIND_WAIT_MS = 60000;

    private final HttpsServer server;

    private StandInServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Binds 127.0.0.1:443 with the self-made certificate and starts serving.
     */
    public static StandInServer start() throws IOException, GeneralSecurityException, InterruptedException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(KEY_STORE))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT);
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        HttpsServer server;
        while (true) {
            try {
                server = HttpsServer.create(address, 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
        return new StandInServer(server);
    }

    /**
     * Update/push config (pull.UpdateUrls): a GET on the path answers the JSON document, in the
     * format PullContainerBean parses ({"updatedata": {...}, "pushdata": [...]}).
     */
    public StandInServer servePullConfig(String path, final String json) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    respond(exchange, 405, "text/plain", "GET only");
                } else {
                    respond(exchange, 200, "application/json; charset=utf-8", json);
                }
            }
        });
    }

    /**
     * The pages' data API reached through the web view's request proxy (mtcommand getproxy): a GET
     * on the path answers the query parameters it received, as a JSON object of strings.
     */
    public StandInServer serveWebProxy(String path) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    respond(exchange, 405, "text/plain", "GET only");
                    return;
                }
                StringBuilder json = new StringBuilder("{");
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        String[] parts = pair.split("=", 2);
                        if (json.length() > 1) {
                            json.append(',');
                        }
                        json.append(jsonString(URLDecoder.decode(parts[0], "UTF-8"))).append(':')
                                .append(jsonString(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : ""));
                    }
                }
                respond(exchange, 200, "application/json; charset=utf-8", json.append('}').toString());
            }
        });
    }

    private static String jsonString(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Serves one endpoint: the handler answers every request on the path.
     */
    public StandInServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /**
     * Sends a complete text response and closes the exchange.
     */
    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Stops serving and frees the port.
     */
    public void stop() {
        server.stop(0);
    }
}
