/*
 * Stand-in for the sign-in service's REST API, which is not here: a small HTTP server on this
 * machine with its state in memory, answering the calls of eu.welvador.sdk4game.impl.requests.sdk4game.
 * Started by the tests and the start command at the app's setting sdk4game_api_base_url.
 */
package eu.welvador.sdk4game.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInServiceStandIn implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF8");
    private static final long LONG_TOKEN_SECONDS = 30L * 24 * 3600;
    private static final long SHORT_TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final String basePath;
    private final byte[] signingKey = new byte[32];
    private final Map<String, Long> userIdsByIdentity = new HashMap<String, Long>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<Long, List<JsonObject>> accountsByUserId = new HashMap<Long, List<JsonObject>>();
    private long lastId = 0;

    private SignInServiceStandIn(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        basePath = uri.getPath().replaceAll("/$", "");
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(basePath.isEmpty() ? "/" : basePath, this);
        new SecureRandom().nextBytes(signingKey);
    }

    public static SignInServiceStandIn start(String baseUrl) throws IOException {
        SignInServiceStandIn service = new SignInServiceStandIn(baseUrl);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("error", failure.getMessage());
        }
        byte[] body = answer.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject answer(HttpExchange exchange) throws IOException, Failure {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(basePath.length()).split("/");
        String body = new String(readAll(exchange.getRequestBody()), UTF8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject answer = new JsonObject();

        if (method.equals("POST") && path.length == 2 && path[1].equals("users")) {
            String identity = JsonParser.parseString(body).getAsJsonObject().get("identity").getAsString();
            Long userId = userIdsByIdentity.get(identity);
            if (userId == null) {
                userId = ++lastId;
                userIdsByIdentity.put(identity, userId);
            }
            answer.addProperty("userId", userId);
        } else if (method.equals("POST") && path.length == 2 && path[1].equals("tokens")) {
            long userId = authorizedUser(authorization);
            boolean longLived = "long".equals(parseQuery(body).get("expiration"));
            Token token = new Token(userId, System.currentTimeMillis() / 1000 + (longLived ? LONG_TOKEN_SECONDS : SHORT_TOKEN_SECONDS));
            String accessToken = UUID.randomUUID().toString();
            tokens.put(accessToken, token);
            answer.addProperty("userId", String.valueOf(userId));
            answer.addProperty("accessToken", accessToken);
            answer.addProperty("expiresAt", token.expiresAt);
        } else if (path.length >= 4 && path[1].equals("users")) {
            long userId = Long.parseLong(path[2]);
            if (authorizedUser(authorization) != userId) {
                throw new Failure(401, "token of another user");
            }
            List<JsonObject> accounts = accountsByUserId.get(userId);
            if (accounts == null) {
                accounts = new ArrayList<JsonObject>();
                accountsByUserId.put(userId, accounts);
            }
            if (method.equals("GET") && path.length == 4 && path[3].equals("accounts")) {
                answer.add("accounts", accountsFor(accounts, parseQuery(exchange.getRequestURI().getRawQuery()).get("appId")));
            } else if (method.equals("POST") && path.length == 4 && path[3].equals("accounts")) {
                JsonObject account = new JsonObject();
                account.addProperty("accountId", String.valueOf(++lastId));
                account.addProperty("appId", parseQuery(body).get("appId"));
                accounts.add(account);
                answer.addProperty("accountId", account.get("accountId").getAsString());
            } else if (method.equals("POST") && path.length == 6 && path[3].equals("apps") && path[5].equals("sign-in-codes")) {
                JsonArray appAccounts = accountsFor(accounts, path[4]);
                if (appAccounts.size() == 0) {
                    throw new Failure(404, "no account for app " + path[4]);
                }
                JsonObject code = new JsonObject();
                code.addProperty("userId", String.valueOf(userId));
                code.addProperty("accountId", appAccounts.get(0).getAsJsonObject().get("accountId").getAsString());
                code.addProperty("appId", path[4]);
                code.addProperty("time", System.currentTimeMillis() / 1000);
                answer.addProperty("signInCode", code.toString());
                answer.addProperty("signature", sign(code.toString()));
            } else {
                throw new Failure(404, "unknown call");
            }
        } else {
            throw new Failure(404, "unknown call");
        }
        return answer;
    }

    private static JsonArray accountsFor(List<JsonObject> accounts, String appId) {
        JsonArray found = new JsonArray();
        for (JsonObject account : accounts) {
            if (account.get("appId").getAsString().equals(appId)) {
                found.add(account);
            }
        }
        return found;
    }

    /**
     * The user that an {@code embryo android-<device id>} or {@code bearer <token>} header names.
     */
    private long authorizedUser(String authorization) throws Failure {
        if (authorization != null && authorization.startsWith("embryo android-")) {
            Long userId = userIdsByIdentity.get("embryo:" + authorization.substring("embryo ".length()));
            if (userId != null) {
                return userId;
            }
        } else if (authorization != null && authorization.toLowerCase().startsWith("bearer ")) {
            Token token = tokens.get(authorization.substring("bearer ".length()));
            if (token != null && token.expiresAt > System.currentTimeMillis() / 1000) {
                return token.userId;
            }
        }
        throw new Failure(401, "unauthorized");
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(UTF8))));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static final class Token {
        final long userId;
        final long expiresAt;

        Token(long userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
