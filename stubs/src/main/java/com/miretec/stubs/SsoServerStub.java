/*
 * A JDK HttpServer that sends every path through handle(). Login issues single-use codes. The
 * token endpoint turns a code, client credentials or a refresh token into a fresh pair of access
 * and refresh tokens. User-info, sync and strategies accept only issued access tokens as Bearer
 * values.
 */
package com.miretec.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OAuth2 SSO server, a sign-in service that can't be had here: a plain server
 * doing the work the client relies on. Clients come from the command line, users are whoever
 * signs in; codes and tokens are random, kept in memory and checked on use.
 * <p>
 * Run: {@code java -cp stubs/target/stubs.jar com.miretec.stubs.SsoServerStub [port] [id:secret,...] [strategies.json]}
 */
public class SsoServerStub {

    /**
     * This value is sent as expires_in, but Grant records no time and nothing removes tokens by
     * age, whereas under OAuth 2.0 expires_in is the access token's lifetime in seconds.
     */
    private static final long EXPIRES_IN = 7200;

    private final Map<String, String> clients;
    private final File strategies;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> pushedUsers = new ConcurrentHashMap<>();
    /** Audit records received, in order. */
    public final List<Map<String, Object>> audits = Collections.synchronizedList(new ArrayList<>());

    /** What a code or token was issued for: the client, the user (null for the client itself), the redirect URI. */
    private static final class Grant {
        final String clientId;
        final String username;
        final String redirectUri;

        Grant(String clientId, String username, String redirectUri) {
            this.clientId = clientId;
            this.username = username;
            this.redirectUri = redirectUri;
        }
    }

    public SsoServerStub(Map<String, String> clients, File strategies) {
        this.clients = clients;
        this.strategies = strategies;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Map<String, String> clients = new LinkedHashMap<>();
        for (String client : (args.length > 1 ? args[1] : "test:123456").split(",")) {
            String[] parts = client.split(":", 2);
            clients.put(parts[0], parts[1]);
        }
        new SsoServerStub(clients, args.length > 2 ? new File(args[2]) : null).start(port);
        System.out.println("SSO stand-in listening on port " + port + ", clients " + clients.keySet());
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                StubHttp.json(exchange, 500, Map.of("error", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/login":
                login(exchange, StubHttp.params(exchange));
                break;
            case "/api/login/oauth/token":
                token(exchange, StubHttp.params(exchange));
                break;
            case "/api/login/oauth/check_token":
                checkToken(exchange, StubHttp.params(exchange));
                break;
            case "/api/login/user-info":
                userInfo(exchange);
                break;
            case "/api/data/external-users/sync":
                sync(exchange);
                break;
            case "/api/data/auditing-strategies/fetch":
                strategies(exchange);
                break;
            case "/api/auditing/auditing":
                audit(exchange);
                break;
            case "/logout":
                logout(exchange, StubHttp.params(exchange));
                break;
            default:
                StubHttp.json(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String redirectUri = params.get("redirect_uri");
        if (!"code".equals(params.get("response_type")) || !clients.containsKey(clientId) || redirectUri == null) {
            StubHttp.json(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String username = params.get("username");
        if (username == null || username.isBlank()) {
            StringBuilder form = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>SSO</title></head>"
                    + "<body><form method=\"get\" action=\"/login\">");
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(StubHttp.escape(param.getKey()))
                        .append("\" value=\"").append(StubHttp.escape(param.getValue())).append("\">");
            }
            form.append("<label>用户名 <input name=\"username\"></label> <button type=\"submit\">登录</button></form></body></html>");
            StubHttp.send(exchange, 200, "text/html;charset=UTF-8", form.toString());
            return;
        }
        String code = random();
        // Codes never expire here either, although OAuth 2.0 recommends a lifetime of at most ten
        // minutes for an authorization code.
        codes.put(code, new Grant(clientId, username, redirectUri));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String secret = params.get("client_secret");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] parts = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = parts[0];
            secret = parts.length > 1 ? parts[1] : null;
        }
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(secret)) {
            StubHttp.json(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        Grant grant;
        String grantType = String.valueOf(params.get("grant_type"));
        switch (grantType) {
            case "client_credentials":
                grant = new Grant(clientId, null, null);
                break;
            case "authorization_code":
                grant = codes.remove(String.valueOf(params.get("code")));
                if (grant != null && (!grant.clientId.equals(clientId) || !grant.redirectUri.equals(params.get("redirect_uri")))) {
                    grant = null;
                }
                break;
            case "refresh_token":
                grant = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
                if (grant != null && !grant.clientId.equals(clientId)) {
                    grant = null;
                }
                break;
            default:
                StubHttp.json(exchange, 400, Map.of("error", "unsupported_grant_type"));
                return;
        }
        if (grant == null) {
            StubHttp.json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String accessToken = random();
        String refreshToken = random();
        accessTokens.put(accessToken, grant);
        refreshTokens.put(refreshToken, grant);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessToken);
        body.put("token_type", "bearer");
        body.put("expires_in", EXPIRES_IN);
        body.put("refresh_token", refreshToken);
        body.put("scope", params.getOrDefault("scope", "client"));
        body.put("user_id", grant.username);
        StubHttp.json(exchange, 200, body);
    }

    private void checkToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        Grant grant = accessTokens.get(String.valueOf(params.get("token")));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("active", grant != null);
        body.put("user_name", grant == null ? null : grant.username);
        body.put("client_id", grant == null ? null : grant.clientId);
        StubHttp.json(exchange, 200, body);
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null || grant.username == null) {
            StubHttp.json(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> localUser = null;
        for (Map<String, Object> user : pushedUsers.getOrDefault(grant.clientId, Collections.emptyList())) {
            if (grant.username.equals(user.get("username"))) {
                localUser = user;
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", grant.username);
        body.put("username", grant.username);
        body.put("name", grant.username);
        body.put("localUser", localUser);
        StubHttp.json(exchange, 200, body);
    }

    private void sync(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null || !"PUT".equals(exchange.getRequestMethod())) {
            StubHttp.json(exchange, 401, Map.of("success", false));
            return;
        }
        List<Map<String, Object>> users = StubHttp.JSON.readValue(exchange.getRequestBody(), new TypeReference<List<Map<String, Object>>>() {
        });
        pushedUsers.put(grant.clientId, users);
        System.out.println("SSO stand-in: client " + grant.clientId + " pushed " + users.size() + " user(s)");
        StubHttp.json(exchange, 200, Map.of("success", true));
    }

    private void strategies(HttpExchange exchange) throws IOException {
        if (bearer(exchange) == null) {
            StubHttp.json(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Object body = strategies != null && strategies.isFile() ? StubHttp.JSON.readValue(strategies, List.class) : List.of();
        StubHttp.json(exchange, 200, body);
    }

    private void audit(HttpExchange exchange) throws IOException {
        Map<String, Object> record = StubHttp.JSON.readValue(exchange.getRequestBody(), new TypeReference<Map<String, Object>>() {
        });
        audits.add(record);
        System.out.println("SSO stand-in: audit record " + StubHttp.JSON.writeValueAsString(record));
        StubHttp.json(exchange, 200, Map.of("success", true));
    }

    private void logout(HttpExchange exchange, Map<String, String> params) throws IOException {
        Grant grant = accessTokens.remove(String.valueOf(params.get("token")));
        StubHttp.json(exchange, 200, Map.of("success", grant != null));
    }

    private Grant bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7).trim());
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
