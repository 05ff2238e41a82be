/*
 * STAND-IN for the MOS web back end (https://app.example), which can't be had here. A small HTTPS
 * server on the plain JDK, with only the two calls that the app makes:
 *   POST /api/auth/push/fcm {"token"}           records the token for the signed-in user;
 *   POST /api/notifications/{nid}/act {"action"} records the first action on a nid, refuses the next.
 * Sign-in is not rebuilt: the value of the request's (first) cookie names the user; no cookie, 401.
 * The app's fixed URLs reach it through the JVM's settings: -Djdk.net.hosts.file=stubs/hosts and a
 * trust store holding the certificate that the build makes (target/app.example.p12).
 */
package com.elvero.mos.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MosServer {

    private static final Pattern ACT = Pattern.compile("/api/notifications/(\\d+)/act");

    /** Jeton FCM enregistré, par utilisateur. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Première action faite, par nid. */
    private final Map<String, String> done = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Serves on 127.0.0.1:port with the key pair of the PKCS12 store. */
    public MosServer(File keyStore, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        // The default algorithms, so that inside Robolectric the server runs on its first provider.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String user = user(ex.getRequestHeaders().getFirst("Cookie"));
        Matcher act = ACT.matcher(path);
        String token = field(body, "token");
        String action = field(body, "action");
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "error", "Méthode non permise.");
        } else if (user == null) {
            reply(ex, 401, "error", "Session expirée : reconnectez-vous dans MOS.");
        } else if (path.equals("/api/auth/push/fcm") && token != null) {
            tokens.put(user, token);
            reply(ex, 200, "message", "Jeton enregistré pour " + user + ".");
        } else if (act.matches() && action != null) {
            String before = done.putIfAbsent(act.group(1), action);
            if (before == null) {
                reply(ex, 200, "message", "Action « " + action + " » enregistrée.");
            } else {
                reply(ex, 409, "error", "Déjà traitée (« " + before + " »).");
            }
        } else {
            reply(ex, 400, "error", "Requête invalide.");
        }
    }

    /** Valeur du premier cookie, ou null. */
    private static String user(String cookie) {
        if (cookie == null) return null;
        String first = cookie.split(";")[0];
        int eq = first.indexOf('=');
        String v = eq < 0 ? "" : first.substring(eq + 1).trim();
        return v.isEmpty() ? null : v;
    }

    /** Champ texte d'un objet JSON plat, ou null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void reply(HttpExchange ex, int code, String key, String text) throws IOException {
        byte[] b = ("{\"" + key + "\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** java -cp target/test-classes com.elvero.mos.stub.MosServer [store.p12] : port 443, as root. */
    public static void main(String[] args) throws Exception {
        new MosServer(new File(args.length > 0 ? args[0] : "target/app.example.p12"), "changeit", 443);
        System.out.println("MOS stand-in on https://127.0.0.1:443");
    }
}
