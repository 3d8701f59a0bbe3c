/*
 * Runs the whole browser sign-in against the redirect application over real HTTP, with the SSO and
 * platform stubs in the same JVM. The static block fixes the ports before Spring starts, and
 * settings() hands them to the context. Each test follows redirects by hand, using one client that
 * keeps cookies.
 */
package com.miretec.oauth.redirect;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.stubs.HikvisionPlatformStub;
import com.miretec.stubs.SsoServerStub;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The redirect application on a free port, with both stand-ins in-process.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class RedirectApplicationTest {

    private static final int SSO_PORT;
    private static final int PLATFORM_PORT;
    private static final int APP_PORT;

    static {
        try {
            // The SSO stub knows client test with secret 123456 and has no strategies file. Port 0
            // lets the system pick a free port, and the stub servers are never stopped.
            SSO_PORT = new SsoServerStub(Map.of("test", "123456"), null).start(0).getAddress().getPort();
            PLATFORM_PORT = new HikvisionPlatformStub().start(0).getAddress().getPort();
            // The socket only reserves a free port number. It is closed at once so the application
            // can bind that port itself.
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
        registry.add("hikvision.platform-url", () -> "localhost:" + PLATFORM_PORT);
        registry.add("hikvision.server-url", () -> "http://localhost:" + PLATFORM_PORT);
    }

    /**
     * JUnit creates a new instance for each test, so every test starts with an empty cookie store.
     */
    private final CookieManager cookies = new CookieManager();
    /**
     * The client's default redirect policy does not follow redirects, so each 302 comes back as it
     * is and its Location header is read directly.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    private HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // HttpRequest.Builder.headers rejects an empty or odd-length array, so it is called only
        // when name-value pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET /?oauth=1, sign in at the SSO stand-in, answer the callback. */
    private HttpResponse<String> ssoLogin(String username) throws Exception {
        String login = get("http://localhost:" + APP_PORT + "/?oauth=1").headers().firstValue("Location").orElse("");
        assertThat(login).startsWith("http://localhost:" + SSO_PORT + "/login?");
        // The login URL already has a query, so the user name is appended with '&'. With a user
        // name the SSO stub skips its form and redirects to the callback with a code.
        String callback = get(login + "&username=" + username).headers().firstValue("Location").orElse("");
        assertThat(callback).startsWith("http://localhost:" + APP_PORT + "/oauth/callback?code=");
        return get(callback);
    }

    @Test
    void adminIsHandedOnToThePlatform() throws Exception {
        // The handed-on page carries a meta refresh; the group takes the URL from url= up to the
        // closing quote.
        Matcher refresh = Pattern.compile("url=(\\S+)\">").matcher(ssoLogin("admin").body());
        assertThat(refresh.find()).isTrue();
        assertThat(refresh.group(1)).startsWith("http://localhost:" + PLATFORM_PORT + "/bic/ssoService/v1/tokenLogin?token=");

        HttpResponse<String> platform = get(refresh.group(1));
        assertThat(platform.statusCode()).isEqualTo(200);
        // The platform stub names the user its token was issued for, so this shows that the
        // application asked for the token as admin.
        assertThat(platform.body()).contains("欢迎，admin");
    }

    @Test
    void theLocalUserWasPushedAtStart() throws Exception {
        ssoLogin("admin");
        // The access_token cookie set during sign-in holds a token the SSO stub issued, so it can
        // call user-info directly.
        String accessToken = cookies.getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("access_token")).map(HttpCookie::getValue).findFirst().orElse("");

        Map<?, ?> userInfo = new ObjectMapper().readValue(get("http://localhost:" + SSO_PORT + "/api/login/user-info",
                "Authorization", "Bearer " + accessToken).body(), Map.class);
        // localUser is the entry the application pushed to the SSO stub's sync endpoint for this
        // client, matched by user name.
        Map<?, ?> localUser = (Map<?, ?>) userInfo.get("localUser");
        assertThat(localUser.get("outerId")).isEqualTo("1");
        assertThat(localUser.get("username")).isEqualTo("admin");
    }

    @Test
    void userNotPushedGetsTheErrorPage() throws Exception {
        HttpResponse<String> page = ssoLogin("stranger");

        assertThat(page.body()).contains("登录认证出现异常").doesNotContain("tokenLogin");
    }

    @Test
    void userNotPushedIsNotSentOnAfterATokenRefresh() throws Exception {
        String redirect = "http://localhost:" + APP_PORT + "/oauth/callback";
        // A code for stranger comes straight from the SSO stub. The redirect_uri here must match
        // the one in the token request exactly, because the stub compares the two.
        String callback = get("http://localhost:" + SSO_PORT + "/login?response_type=code&client_id=test&state=s&redirect_uri="
                + redirect + "&username=stranger").headers().firstValue("Location").orElse("");
        String code = callback.replaceAll(".*code=([^&]+).*", "$1");
        HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + SSO_PORT + "/api/login/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&client_id=test&client_secret=123456&code="
                        + code + "&redirect_uri=" + redirect)).build(), HttpResponse.BodyHandlers.ofString());
        String refreshToken = (String) new ObjectMapper().readValue(token.body(), Map.class).get("refresh_token");

        // The SSO stub never issued this access token, which leaves the refresh token as the only
        // valid credential; the body must carry no meta refresh URL.
        HttpResponse<String> refreshed = get("http://localhost:" + APP_PORT + "/?oauth=1", "Authorization", "Bearer refused",
                "username", "stranger", "Cookie", "refresh_token=" + refreshToken);
        assertThat(refreshed.body()).doesNotContain("url=");
    }
}
