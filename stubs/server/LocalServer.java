/*
 * Stand-in for the app's OpenID identity provider and for the location library's sync server,
 * neither of which can be had here: one small HTTPS server on 127.0.0.1, run as its own process
 * (no build needed):
 *
 *   java stubs/server/LocalServer.java <keystore.p12> [port]
 *
 * The keystore holds the server's key pair (password "changeit"); the build makes it with keytool.
 * The server prints its base URL on its first line, then each request it receives, and ends when
 * its standard input closes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer {
    /** Authorization codes not yet exchanged, with the client they were issued to. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Refresh tokens not yet used, with their client. */
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** The bodies that the location sync endpoint has received. */
    private static final List<String> locations = new CopyOnWriteArrayList<>();
    private static String base;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/.well-known/openid-configuration", LocalServer::discovery);
        server.createContext("/authorize", LocalServer::authorize);
        server.createContext("/token", LocalServer::token);
        server.createContext("/logout", LocalServer::logout);
        server.createContext("/locations", LocalServer::locations);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        System.out.println(base);
        System.out.flush();
        while (System.in.read() != -1) {
            // runs until the parent closes our input
        }
        System.exit(0);
    }

    private static void discovery(HttpExchange exchange) throws IOException {
        // The document names /userinfo, /register and /jwks, but main creates no context for them,
        // so the server answers those paths with 404.
        String doc = "{\"issuer\":\"" + base + "\","
                + "\"authorization_endpoint\":\"" + base + "/authorize\","
                + "\"token_endpoint\":\"" + base + "/token\","
                + "\"end_session_endpoint\":\"" + base + "/logout\","
                + "\"userinfo_endpoint\":\"" + base + "/userinfo\","
                + "\"registration_endpoint\":\"" + base + "/register\","
                + "\"jwks_uri\":\"" + base + "/jwks\","
                + "\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"none\"]}";
        respond(exchange, 200, doc);
    }

    /** Signs the user straight in: redirects to the redirect URI with a fresh code and the state. */
    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (redirect == null || !"code".equals(query.get("response_type"))) {
            respond(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        // A code is issued with no login step, and scope and any code_challenge are never read,
        // where a real OpenID provider first signs the user in.
        String code = UUID.randomUUID().toString();
        codes.put(code, String.valueOf(query.get("client_id")));
        redirect(exchange, redirect + "?code=" + code + state(query));
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = String.valueOf(body.get("grant_type"));
        String clientId;
        // Only that the code exists and is used once is checked; redirect_uri, client_id and
        // code_verifier are not compared with the authorization request, unlike an OAuth 2.0
        // server using PKCE.
        if (grant.equals("authorization_code")) {
            clientId = body.get("code") == null ? null : codes.remove(body.get("code"));
        } else if (grant.equals("refresh_token")) {
            clientId = body.get("refresh_token") == null ? null : refreshTokens.remove(body.get("refresh_token"));
        } else {
            respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (clientId == null) {
            respond(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, clientId);
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"" + base + "\",\"sub\":\"user\",\"aud\":\"" + clientId
                + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        String idToken = base64("{\"alg\":\"none\"}") + "." + base64(claims) + ".";
        respond(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + idToken + "\"}");
    }

    /** Ends the session and sends the browser back to post_logout_redirect_uri. */
    private static void logout(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("post_logout_redirect_uri");
        if (redirect == null) {
            respond(exchange, 200, "{\"signed_out\":true}");
            return;
        }
        String state = state(query);
        redirect(exchange, state.isEmpty() ? redirect : redirect + "?" + state.substring(1));
    }

    /** POST records and prints a sync; GET answers the recorded bodies as a JSON array. */
    private static void locations(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            locations.add(body);
            System.out.println("locations received: " + body);
            respond(exchange, 200, "{\"received\":" + locations.size() + "}");
        } else {
            respond(exchange, 200, "[" + String.join(",", locations) + "]");
        }
    }

    private static String state(Map<String, String> query) {
        String state = query.get("state");
        return state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        System.out.println(exchange.getRequestURI().getPath() + " -> " + location);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
