/*
 * Starts the Shiro example on a free port against an SSO stub and walks one session from start to
 * end. An anonymous request to the root is sent to Shiro's login page, while oauth=1 starts the
 * SSO login. The callback leaves a Shiro session cookie. Then the root greets admin, and the
 * stub's check_token reports the access_token cookie as active. After /logout the stub reports
 * that token as inactive.
 */
package com.miretec.example.shiro;

import static org.assertj.core.api.Assertions.assertThat;

import com.miretec.stubs.SsoServerStub;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The Shiro example on a free port against an in-process SSO stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ShiroExampleApplicationTest {

    private static final int SSO_PORT;
    private static final int APP_PORT;

    static {
        try {
            // No strategies file is given to the stub, since this test does not exercise auditing.
            SSO_PORT = new SsoServerStub(Map.of("test", "123456"), null).start(0).getAddress().getPort();
            // The socket is opened on port 0 only to learn a free port, and it is closed before
            // the app binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                APP_PORT = socket.getLocalPort();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> APP_PORT);
        registry.add("oauth.client.server-url", () -> "http://localhost:" + SSO_PORT);
        registry.add("oauth.client.local-url", () -> "http://localhost:" + APP_PORT);
    }

    /**
     * Each test instance gets its own cookie store, so the session and token cookies do not leak
     * between tests.
     */
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    private HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns null when the cookie is missing, which the isNotBlank assertion then rejects.
     */
    private String cookie(String name) {
        return cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    @Test
    void ssoUserIsLoggedIntoShiroAndLogoutRevokesTheToken() throws Exception {
        String app = "http://localhost:" + APP_PORT;
        // Without oauth=1, the authc filter redirects an anonymous user to Shiro's default
        // /login.jsp.
        assertThat(get(app + "/").headers().firstValue("Location")).hasValue(app + "/login.jsp");

        String login = get(app + "/?oauth=1").headers().firstValue("Location").orElse("");
        assertThat(login).startsWith("http://localhost:" + SSO_PORT + "/login?");
        String callback = get(login + "&username=admin").headers().firstValue("Location").orElse("");
        assertThat(get(callback).statusCode()).isEqualTo(200);
        assertThat(cookie("shiro-session-test")).isNotBlank();

        // Once the session is signed in, oauth=1 no longer goes to the SSO server; it redirects to
        // the app's base URL, which has no trailing slash.
        assertThat(get(app + "/?oauth=1").headers().firstValue("Location")).hasValue(app);
        HttpResponse<String> page = get(app + "/");
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).isEqualTo("你好，admin");

        // The stub's check_token endpoint is called with the session's access_token cookie, before
        // and after /logout.
        String checkToken = "http://localhost:" + SSO_PORT + "/api/login/oauth/check_token?token=" + cookie("access_token");
        assertThat(get(checkToken).body()).contains("\"active\":true");
        get(app + "/logout");
        assertThat(get(checkToken).body()).contains("\"active\":false");
    }
}
