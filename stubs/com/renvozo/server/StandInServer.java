/*
 * Stand-in for the program's servers on the *.example hosts (update/push config, feedback, the web
 * pages' data API; other endpoints are added as paths). One HTTPS server on 127.0.0.1:443 with a
 * self-made certificate (standin.p12 beside this file). The code's URLs stay as written: the run
 * resolves their hosts to 127.0.0.1 with -Djdk.net.hosts.file=stubs/com/renvozo/server/hosts and
 * trusts the certificate with -Djavax.net.ssl.trustStore=stubs/com/renvozo/server/standin.p12
 * (surefire argLine in pom.xml).
 */
package com.renvozo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()}, give each endpoint its path ({@link #servePullConfig},
 * {@link #serveFeedback}, {@link #serveWebProxy} or {@link #handle}), {@link #stop()} when done.
 */
public final class StandInServer {

    public static final int PORT = 443;
    private static final String KEY_STORE = "stubs/com/renvozo/server/standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    /** Parallel runs on one machine share the port: wait this long for it to come free. */
    private static final long BIND_WAIT_MS = 60000;

    private final HttpsServer server;
    private final List<Map<String, String>> feedbackForms = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> analyticsRecords = new CopyOnWriteArrayList<>();
    private final List<String> gids = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> oldReports = new CopyOnWriteArrayList<>();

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
     * Feedback (bean.FeedbackParam.FEED_BACK_URL): takes the url-encoded form, accepts it when its
     * secret is the token DES-encrypted under the key the token and the GMT+8 hour give, and keeps
     * every accepted form ({@link #feedbackForms()}); a form whose secret does not match is refused
     * with 403.
     */
    public StandInServer serveFeedback(String path) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                if (!"POST".equals(exchange.getRequestMethod()) || !feedbackSecretMatches(form.get("token"), form.get("secret"))) {
                    respond(exchange, 403, "application/json", "{\"code\":403}");
                    return;
                }
                feedbackForms.add(form);
                respond(exchange, 200, "application/json", "{\"code\":0}");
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

    /**
     * Analytics event upload (library/analytics consumer.RequestPacker) and old-data upload
     * (migrate.security.DataSecurity, same envelope with kind 1 in the prefix): takes the POSTed
     * packet (length prefix, header with the RSA-encrypted AES key and the MD5 sign over time,
     * ciphertext and sign key; then the AES-encrypted gzip of the content), decrypts the key with the
     * private half of the SDK's key pair and checks the sign. An event batch gives each record's event
     * id, type, source, time, params, session, duration and the head up to the channel
     * ({@link #analyticsRecords()}); an old-data report gives its
     * sessions and events ({@link #oldReports()}). Answers "T"; a packet that does not decode or sign
     * answers "F".
     */
    public StandInServer serveAnalyticsUpload(String path, final PrivateKey privateKey, final String signKey) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                try {
                    byte[] content = openAnalyticsPacket(body, privateKey, signKey);
                    if (body[1] == 1) {
                        oldReports.add(decodeOldReport(content));
                    } else {
                        analyticsRecords.addAll(decodeAnalyticsBatch(content));
                    }
                } catch (GeneralSecurityException | IOException | RuntimeException e) {
                    respond(exchange, 200, "text/plain", "F");
                    return;
                }
                respond(exchange, 200, "text/plain", "T");
            }
        });
    }

    /** The analytics records received so far, in arrival order. */
    public List<Map<String, Object>> analyticsRecords() {
        return analyticsRecords;
    }

    /** The old-SDK reports received so far: "app_key", "sessions" (ids) and "events" (ids). */
    public List<Map<String, Object>> oldReports() {
        return oldReports;
    }

    /** Checks the envelope of an analytics packet and gives its decrypted, unzipped content. */
    private static byte[] openAnalyticsPacket(byte[] body, PrivateKey privateKey, String signKey)
            throws GeneralSecurityException, IOException {
        ByteBuffer in = ByteBuffer.wrap(body);
        byte kind = 0;
        if (in.get() != 1 || ((kind = in.get()) != 3 && kind != 1) || in.getInt() != body.length) {
            throw new IOException("bad prefix");
        }
        int headerEnd = in.getShort();
        in.getShort();
        in.get();
        in.get();
        in.getInt();
        in.get(new byte[8]);
        long time = in.getLong();
        byte[] sign = new byte[16];
        in.get(sign);
        byte[] encryptedKey = Arrays.copyOfRange(body, in.position(), headerEnd);
        byte[] cipherText = Arrays.copyOfRange(body, headerEnd, body.length);

        byte[] signKeyBytes = signKey.getBytes(StandardCharsets.UTF_8);
        ByteBuffer signed = ByteBuffer.allocate(8 + cipherText.length + signKeyBytes.length);
        signed.putLong(time).put(cipherText).put(signKeyBytes);
        if (!MessageDigest.isEqual(sign, MessageDigest.getInstance("MD5").digest(signed.array()))) {
            throw new GeneralSecurityException("bad sign");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] aesKey = rsa.doFinal(encryptedKey);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return readAll(new GZIPInputStream(new ByteArrayInputStream(aes.doFinal(cipherText))));
    }

    private static List<Map<String, Object>> decodeAnalyticsBatch(byte[] batch) {
        ByteBuffer rows = ByteBuffer.wrap(batch);
        int count = rows.get();
        List<Map<String, Object>> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[rows.getShort()];
            rows.get(record);
            ByteBuffer fields = ByteBuffer.wrap(record);
            Map<String, Object> decoded = new HashMap<>();
            decoded.put("event_id", readString(fields));
            decoded.put("event_type", readVarLong(fields));
            decoded.put("event_source", readVarLong(fields));
            decoded.put("time", readVarLong(fields));
            Map<String, String> params = new HashMap<>();
            if (readVarLong(fields) == 1) {
                for (long block = readVarLong(fields); block != 0; block = readVarLong(fields)) {
                    for (long n = 0; n < block; n++) {
                        params.put(readString(fields), readString(fields));
                    }
                }
            }
            decoded.put("params", params);
            decoded.put("session", readVarLong(fields) == 1 ? readString(fields) : null);
            decoded.put("duration", readVarLong(fields) == 1 ? readVarLong(fields) : null);
            for (String head : new String[]{"app_key", "app_version", "os_type", "sdk_version", "device_model",
                    "resolution", "channel"}) {
                decoded.put(head, readString(fields));
            }
            records.add(decoded);
        }
        return records;
    }

    /**
     * Analytics gid refresh (library/analytics gid.GidPacketCodec): decrypts the POSTed request
     * (7-byte prefix, header with the RSA-encrypted AES key and the MD5 sign over time and body, then
     * the AES-encrypted JSON), keeps the gid the request names when this server gave it out, else
     * gives out a new one, and answers status 1 with {"gid": ...} AES-encrypted under the request's
     * key and signed MD5withRSA with the private key. A request that does not decode answers
     * status 100 (server error).
     */
    public StandInServer serveGid(String path, final PrivateKey privateKey) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answerGid(readAll(exchange.getRequestBody()), privateKey);
                } catch (GeneralSecurityException | org.json.JSONException | RuntimeException e) {
                    answer = ByteBuffer.allocate(8).putInt(8).putShort((short) 2).putShort((short) 100).array();
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
    }

    /** The gids this server gave out, in order. */
    public List<String> gids() {
        return gids;
    }

    private byte[] answerGid(byte[] body, PrivateKey privateKey) throws GeneralSecurityException, org.json.JSONException {
        ByteBuffer in = ByteBuffer.wrap(body);
        if (in.get() != 1 || in.getInt() != body.length) {
            throw new GeneralSecurityException("bad prefix");
        }
        int headerLength = in.getShort();
        in.getShort();
        in.get(new byte[8]);
        long time = in.getLong();
        byte[] sign = new byte[16];
        in.get(sign);
        byte[] encryptedKey = Arrays.copyOfRange(body, in.position(), 7 + headerLength);
        byte[] cipherText = Arrays.copyOfRange(body, 7 + headerLength, body.length);
        byte[] signed = ByteBuffer.allocate(8 + cipherText.length).putLong(time).put(cipherText).array();
        if (!MessageDigest.isEqual(sign, MessageDigest.getInstance("MD5").digest(signed))) {
            throw new GeneralSecurityException("bad sign");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(encryptedKey), "AES");
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, aesKey);
        org.json.JSONObject request = new org.json.JSONObject(new String(aes.doFinal(cipherText), StandardCharsets.UTF_8));

        String gid = request.optString("gid", "");
        if (!gids.contains(gid)) {
            gid = String.valueOf(100000001L + gids.size());
            gids.add(gid);
        }
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] answerBody = aes.doFinal(new org.json.JSONObject().put("gid", gid).toString().getBytes(StandardCharsets.UTF_8));
        java.security.Signature signer = java.security.Signature.getInstance("MD5withRSA");
        signer.initSign(privateKey);
        signer.update(answerBody);
        byte[] answerSign = signer.sign();
        int answerHeader = 2 + answerSign.length;
        return ByteBuffer.allocate(answerHeader + 6 + answerBody.length)
                .putInt(answerHeader + 6 + answerBody.length).putShort((short) answerHeader).putShort((short) 1)
                .put(answerSign).put(answerBody).array();
    }

    /**
     * An old-data report (migrate.model.ReportPacket): app key, uid, last upload time, gid and its
     * status, then the arrays of sessions and events (the launches, pages and Wi-Fi records that
     * follow are not read).
     */
    private static Map<String, Object> decodeOldReport(byte[] content) {
        ByteBuffer in = ByteBuffer.wrap(content);
        Map<String, Object> report = new HashMap<>();
        report.put("app_key", readString(in));
        readNullableString(in);
        readVarLong(in);
        readNullableString(in);
        readVarLong(in);
        List<String> sessions = new ArrayList<>();
        for (long block = readVarLong(in); block != 0; block = readVarLong(in)) {
            for (long n = 0; n < block; n++) {
                sessions.add(readString(in));
                readVarLong(in);
                readVarLong(in);
                readNullableString(in);
                readNullableString(in);
                readNullableString(in);
            }
        }
        List<String> events = new ArrayList<>();
        for (long block = readVarLong(in); block != 0; block = readVarLong(in)) {
            for (long n = 0; n < block; n++) {
                readString(in);
                events.add(readString(in));
                readNullableString(in);
                readVarLong(in);
                in.getDouble();
                for (long params = readVarLong(in); params != 0; params = readVarLong(in)) {
                    for (long m = 0; m < params; m++) {
                        readNullableString(in);
                        readNullableString(in);
                    }
                }
            }
        }
        report.put("sessions", sessions);
        report.put("events", events);
        return report;
    }

    private static String readNullableString(ByteBuffer in) {
        return readVarLong(in) == 0 ? null : readString(in);
    }

    /** A zigzag varint, as the SDK's writer puts ints, longs, flags and lengths. */
    private static long readVarLong(ByteBuffer in) {
        long raw = 0;
        int shift = 0;
        byte b;
        do {
            b = in.get();
            raw |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return (raw >>> 1) ^ -(raw & 1);
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[(int) readVarLong(in)];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The feedback forms accepted so far, in arrival order. */
    public List<Map<String, String>> feedbackForms() {
        return feedbackForms;
    }

    /** The key of this or the previous hour (a form sent just before the hour turns) must give the secret. */
    private static boolean feedbackSecretMatches(String token, String secret) {
        if (token == null || secret == null) {
            return false;
        }
        try {
            String md5 = hex(MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8)));
            String keyStart = "" + md5.charAt(2) + md5.charAt(4) + md5.charAt(7) + md5.charAt(9) + md5.charAt(12) + md5.charAt(22);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            for (int back = 0; back < 2; back++) {
                int hour = (now.get(Calendar.HOUR_OF_DAY) + 24 - back) % 24;
                SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
                        new DESKeySpec((keyStart + (hour < 10 ? "0" : "") + hour).getBytes(StandardCharsets.UTF_8)));
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                if (hex(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8))).equals(secret)) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        return false;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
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
