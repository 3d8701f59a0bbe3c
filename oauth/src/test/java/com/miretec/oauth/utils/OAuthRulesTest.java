/*
 * Checks three helpers of the OAuth flow without a server: packing a redirect into the state
 * value, parsing tokens, user name and flags from a servlet request, and splitting keyed
 * collections into added and changed items. Only the location test touches shared properties, and
 * it restores them afterwards.
 */
package com.miretec.oauth.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.miretec.oauth.TestClient;
import com.miretec.oauth.common.sync.support.CollectionComparator;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.data.Tuple;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The rules the jobs rest on: state packing, the request parser, the sync comparison.
 */
class OAuthRulesTest {

    @Test
    void stateCarriesTheRedirectAndLegacyRedirectWins() {
        String state = OAuthStateUtils.build("1.5", "http://localhost:8080/a?b=1&c=中");

        // The state must keep to letters, digits, dot, underscore and hyphen, although the
        // redirect holds ':', '?', '&' and a non-ASCII character, so it can sit in a query string
        // unescaped.
        assertThat(state).matches("[A-Za-z0-9._-]+");
        assertThat(OAuthStateUtils.resolveRedirect(state, null)).isEqualTo("http://localhost:8080/a?b=1&c=中");
        assertThat(OAuthStateUtils.resolveRedirect(state, "http://legacy")).isEqualTo("http://legacy");
        // An empty legacy value counts as absent, and with no packed redirect the result is null.
        assertThat(OAuthStateUtils.resolveRedirect(OAuthStateUtils.build("r", null), "")).isNull();
        // A state with no payload after a dot, or with one that cannot be decoded, gives null
        // instead of throwing.
        assertThat(OAuthStateUtils.resolveRedirect("plain", null)).isNull();
        assertThat(OAuthStateUtils.resolveRedirect("r.%%%", null)).isNull();
    }

    @Test
    void parserReadsTokensFromHeaderOrCookies() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("access_token", "cookie-token"), new Cookie("refresh_token", "refresh"));
        assertThat(OAuthRequestParser.parse(request).getAccessToken()).isEqualTo("cookie-token");
        assertThat(OAuthRequestParser.parse(request).getRefreshToken()).isEqualTo("refresh");

        request.addHeader("Authorization", "Bearer header-token");
        request.addHeader("username", "admin");
        request.addParameter("username", "other");
        // Once a Bearer header is present it wins over the cookie, and the username header wins
        // over the username parameter.
        OAuthRequestParser parsed = OAuthRequestParser.parse(request);
        assertThat(parsed.getAccessToken()).isEqualTo("header-token");
        assertThat(parsed.getUsername()).isEqualTo("admin");
    }

    @Test
    void onlyTheOAuthParameterAsksForARedirect() {
        MockHttpServletRequest api = new MockHttpServletRequest();
        api.addHeader("oauth", "1");
        // The header alone does not ask for a redirect, unlike RequestContext.isOAuth, which
        // accepts the header as well.
        assertThat(OAuthRequestParser.parse(api).needRedirect()).isFalse();

        MockHttpServletRequest browser = new MockHttpServletRequest();
        browser.addParameter("oauth", "1");
        browser.addParameter("code", "c");
        assertThat(OAuthRequestParser.parse(browser).needRedirect()).isTrue();
        assertThat(OAuthRequestParser.parse(browser).isAuthRequest()).isFalse();
        browser.addParameter("state", "s");
        assertThat(OAuthRequestParser.parse(browser).isAuthRequest()).isTrue();
    }

    @Test
    void locationKeepsTheQueryAndAppliesTheRewrite() throws Exception {
        OAuth2SsoProperties properties = TestClient.init().getProperties();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setServerPort(8080);
        request.setQueryString("oauth=1");

        // The location is built from the mock's default http scheme and localhost host, plus the
        // set port, the path and the query; a null request gives the default argument.
        assertThat(OAuthRequestParser.parse(request).getLocation("http://default")).isEqualTo("http://localhost:8080/page?oauth=1");
        assertThat(OAuthRequestParser.parse(null).getLocation("http://default")).isEqualTo("http://default");
        try {
            // The parser is never handed these properties, so the rewrite reaches it through
            // shared state; the finally block clears it so other tests don't see it.
            properties.setRewrite(Tuple.parse("http://localhost:8080 -> https://app.local"));
            assertThat(OAuthRequestParser.parse(request).getLocation("http://default")).isEqualTo("https://app.local/page?oauth=1");
        } finally {
            properties.setRewrite(null);
        }
    }

    @Test
    void comparatorSplitsAddedFromChanged() {
        List<String> stored = Arrays.asList("a1", "b1");
        List<String> incoming = Arrays.asList("b2", "c2");
        // Items are keyed by their first character. Key c exists only in incoming, so c2 is added.
        // Key b is in both with different items, so b1 and b2 become its origin and new values.
        // Key a is gone, so a1 shows in neither result.
        CollectionComparator<Character, String> comparator =
                CollectionComparator.newInstance(stored, incoming, item -> item.charAt(0));

        assertThat(comparator.added()).containsExactly("c2");
        assertThat(comparator.changedKeys()).containsExactly('b');
        assertThat(comparator.changedOriginMap()).containsEntry('b', "b1").hasSize(1);
        assertThat(comparator.changedNewMap()).containsEntry('b', "b2").hasSize(1);
    }
}
