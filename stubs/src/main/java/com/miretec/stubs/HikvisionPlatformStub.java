/*
 * Each route's handler closes the exchange in a finally block. Tokens are never removed, so one
 * token opens the page any number of times, and a blank userCode still gets HTTP 200 with an error
 * code in the body.
 */
package com.miretec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hikvision platform, an outside server that can't be had here: a small working
 * replacement of the two calls the hand-off makes. Tokens are issued per user and kept in memory;
 * the token-login page names the user a token was issued for.
 * <p>
 * Run: {@code java -cp stubs/target/stubs.jar com.miretec.stubs.HikvisionPlatformStub [port]}
 */
public class HikvisionPlatformStub {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
        new HikvisionPlatformStub().start(port);
        System.out.println("Hikvision platform stand-in listening on port " + port);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/artemis/api/cas/v1/tgt/login", exchange -> {
            try {
                tgtLogin(exchange, StubHttp.params(exchange));
            } finally {
                exchange.close();
            }
        });
        server.createContext("/bic/ssoService/v1/tokenLogin", exchange -> {
            try {
                tokenLogin(exchange, StubHttp.params(exchange));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void tgtLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userCode = params.get("userCode");
        Map<String, Object> body = new LinkedHashMap<>();
        if (userCode == null || userCode.isBlank()) {
            body.put("code", "0x01b01001");
            body.put("msg", "userCode不能为空");
            body.put("data", null);
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, userCode);
            body.put("code", "0");
            body.put("msg", "success");
            body.put("data", Map.of("token", token));
        }
        StubHttp.json(exchange, 200, body);
    }

    private void tokenLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        String user = tokens.get(String.valueOf(params.get("token")));
        if (user == null) {
            StubHttp.send(exchange, 403, "text/html;charset=UTF-8", "<!DOCTYPE html><html><body>token无效</body></html>");
            return;
        }
        StubHttp.send(exchange, 200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>平台</title></head>"
                + "<body><p>欢迎，" + StubHttp.escape(user) + "</p><p>service: " + StubHttp.escape(params.get("service")) + "</p></body></html>");
    }
}
