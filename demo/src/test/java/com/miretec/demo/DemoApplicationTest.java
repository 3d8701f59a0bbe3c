/*
 * Boots the demo on a fixed free port against an in-process SSO stub and drives it with a
 * java.net.http client. The client's CookieManager carries the session and token cookies from one
 * request to the next. The static block starts the stub and picks both ports before Spring reads
 * them through the dynamic property source, so the demo's OAuth client talks to the stub. ssoLogin
 * walks the authorization-code flow through the demo, while tokens gets tokens straight from the
 * stub. The tests use both to check sign-in, refusal, form login, bearer checks, refresh and audit
 * reporting.
 */
package com.miretec.demo;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.stubs.SsoServerStub;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The demo on a free port against an in-process SSO stand-in, through a real HTTP client.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class DemoApplicationTest {

    /**
     * One stub serves every test in the class; the audit test reads the stub's audits collection
     * to see what the demo reported.
     */
    private static final SsoServerStub SSO;
    private static final int SSO_PORT;
    private static final int APP_PORT;
    /**
     * This temporary strategies file is handed to the stub. It starts as an empty JSON array, and
     * the audit test later overwrites it with one strategy.
     */
    private static final Path STRATEGIES;

    static {
        try {
            STRATEGIES = Files.createTempFile("strategies", ".json");
            Files.writeString(STRATEGIES, "[]");
            SSO = new SsoServerStub(Map.of("test", "123456"), STRATEGIES.toFile());
            // Port 0 lets the OS pick a free port, and the address of the started stub reports the
            // port it actually got.
            SSO_PORT = SSO.start(0).getAddress().getPort();
            // The socket only serves to learn a free port and is closed at once, so the demo can
            // bind that port through server.port under DEFINED_PORT.
            try (ServerSocket socket = new ServerSocket(0)) {
                APP_PORT = socket.getLocalPort();
            }
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure is wrapped, and
            // the test class then fails to load.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Spring calls this before the context starts, and the suppliers return the ports chosen in
     * the static block, so server.port and both oauth.client URLs point at the right servers.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> APP_PORT);
        registry.add("oauth.client.server-url", () -> "http://localhost:" + SSO_PORT);
        registry.add("oauth.client.local-url", () -> "http://localhost:" + APP_PORT);
    }

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty cookie store and no session.
     */
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    private HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : "http://localhost:" + APP_PORT + url));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns an empty string when there is no Location header, so a startsWith assertion fails
     * cleanly instead of hitting a null.
     */
    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** Signs in at the SSO stand-in as the user and answers the demo's callback. */
    private HttpResponse<String> ssoLogin(String username) throws Exception {
        // The oauth=1 parameter makes the demo redirect to the stub's login page. Adding a
        // username there makes the stub redirect back to the demo's callback with a code. The last
        // get answers that callback within the same cookie session.
        HttpResponse<String> start = get("/?oauth=1");
        assertThat(start.statusCode()).isEqualTo(302);
        assertThat(location(start)).startsWith("http://localhost:" + SSO_PORT + "/login?");
        // The stub's login URL already carries a query string, so the username is added with &
        // rather than ?.
        HttpResponse<String> login = get(location(start) + "&username=" + username);
        assertThat(location(login)).startsWith("http://localhost:" + APP_PORT + "/oauth/callback?code=");
        return get(location(login));
    }

    /** Access and refresh token that the SSO stand-in issued for the user. */
    private Map<?, ?> tokens(String username) throws Exception {
        // This bypasses the demo entirely. It asks the stub for a code as client "test", then
        // trades the code at the token endpoint using the secret 123456 from the stub's client
        // map, with the same redirect_uri in both requests.
        String redirect = "http://localhost:" + APP_PORT + "/oauth/callback";
        String callback = location(get("http://localhost:" + SSO_PORT + "/login?response_type=code&client_id=test&state=s&redirect_uri="
                + redirect + "&username=" + username));
        // The capture takes the code value up to the next & or to the end of the callback URL.
        Matcher code = Pattern.compile("code=([^&]+)").matcher(callback);
        assertThat(code.find()).isTrue();
        HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + SSO_PORT + "/api/login/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&client_id=test&client_secret=123456&code="
                        + code.group(1) + "&redirect_uri=" + redirect)).build(), HttpResponse.BodyHandlers.ofString());
        // The token response is read into a raw Map, and callers pick out access_token or
        // refresh_token by key.
        return new ObjectMapper().readValue(token.body(), Map.class);
    }

    /**
     * A 404 on /protected means the request got past security to an unmapped path. A 401, as in
     * the refusal test, means the session is not signed in.
     */
    @Test
    void ssoLoginAuthenticatesTheSession() throws Exception {
        HttpResponse<String> callback = ssoLogin("admin");

        assertThat(callback.statusCode()).isEqualTo(200);
        assertThat(callback.body()).contains("url=http://localhost:" + APP_PORT + "/?oauth=1");
        assertThat(get("/protected").statusCode()).isEqualTo(404);
    }

    @Test
    void userWithoutLocalAccountIsRefused() throws Exception {
        // The stub signs "stranger" in, but the demo's callback answers 403, and the session
        // afterwards is still unauthenticated.
        assertThat(ssoLogin("stranger").statusCode()).isEqualTo(403);
        assertThat(get("/protected").statusCode()).isEqualTo(401);
    }

    @Test
    void formLoginStillWorks() throws Exception {
        // Form login needs the CSRF token from the hidden field on the login page. A successful
        // post redirects to the demo's root.
        Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(get("/login").body());
        assertThat(csrf.find()).isTrue();
        HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + APP_PORT + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=test123456&_csrf=" + csrf.group(1))).build(),
                HttpResponse.BodyHandlers.ofString());

        assertThat(location(login)).isEqualTo("http://localhost:" + APP_PORT + "/");
        assertThat(get("/protected").statusCode()).isEqualTo(404);
    }

    @Test
    void tokenRequestIsCheckedWithTheSsoServer() throws Exception {
        // The access token goes in as a Bearer header together with a username header. The request
        // with oauth=1 succeeds, and the plain request after it shows the session is now signed
        // in.
        String accessToken = (String) tokens("admin").get("access_token");

        assertThat(get("/protected?oauth=1", "Authorization", "Bearer " + accessToken, "username", "admin").statusCode()).isEqualTo(200);
        assertThat(get("/protected").statusCode()).isEqualTo(404);
    }

    @Test
    void oauthRequestsThatTheSsoFilterPassesOnStayProtected() throws Exception {
        // Requests carrying oauth=1 that the SSO filter does not complete, a stray code and state
        // or an image path, must still be refused with 401.
        assertThat(get("/protected?oauth=1&code=c&state=s").statusCode()).isEqualTo(401);
        assertThat(get("/protected.png?oauth=1").statusCode()).isEqualTo(401);
    }

    @Test
    void refusedTokenIsNotSignedInUnlessItsRefreshTokenWorks() throws Exception {
        // The stub does not accept the token "refused", so the demo answers 302 and the session
        // stays signed out.
        HttpResponse<String> refused = get("/protected?oauth=1", "Authorization", "Bearer refused", "username", "admin");
        assertThat(refused.statusCode()).isEqualTo(302);
        assertThat(get("/protected").statusCode()).isEqualTo(401);

        // The same refused token plus a working refresh_token cookie gets 200, sets a fresh
        // access_token cookie and signs the session in.
        String refreshToken = (String) tokens("admin").get("refresh_token");
        HttpResponse<String> refreshed = get("/protected?oauth=1", "Authorization", "Bearer refused", "username", "admin",
                "Cookie", "refresh_token=" + refreshToken);
        assertThat(refreshed.statusCode()).isEqualTo(200);
        assertThat(refreshed.headers().allValues("Set-Cookie")).anyMatch(cookie -> cookie.startsWith("access_token="));
        assertThat(get("/protected").statusCode()).isEqualTo(404);
    }

    @Test
    void matchingRequestsAreAuditedAfterRefresh() throws Exception {
        // The strategies file is rewritten with one GET /audited strategy, and /auditing/refresh
        // makes the demo load it before /audited is requested.
        ssoLogin("admin");
        Files.writeString(STRATEGIES, "[{\"name\":\"查看\",\"method\":\"GET\",\"uri\":\"/audited\"}]");
        assertThat(get("/auditing/refresh").statusCode()).isEqualTo(200);

        get("/audited");

        // The audit record reaches the stub asynchronously, so the test polls up to 50 times at
        // 100 ms, about 5 seconds, before asserting.
        for (int i = 0; i < 50 && SSO.audits.isEmpty(); i++) {
            Thread.sleep(100);
        }
        String accessToken = cookies.getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("access_token")).findFirst().orElseThrow().getValue();
        // The audit message begins with the strategy's name, and the reported accessToken must
        // equal the session's access_token cookie.
        assertThat(SSO.audits).anySatisfy(record -> {
            assertThat((String) record.get("message")).startsWith("操作：查看");
            assertThat(record.get("accessToken")).isEqualTo(accessToken);
        });
    }
}
