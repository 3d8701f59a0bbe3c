/*
 * Checks the passport on the user listing endpoint: the Authorization header must decrypt with the
 * client secret to the client id. A throwaway AbstractUserProvider supplies one local user named
 * admin, and the tests read status and body from mock responses.
 */
package com.miretec.oauth.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.miretec.oauth.TestClient;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /oauth/users through SyncUserFilter: the SSO server sends the client id encrypted with the
 * client secret.
 */
class SyncUserFilterTest {

    private static SyncUserFilter filter;

    @BeforeAll
    static void setUp() throws Exception {
        TestClient.init();
        // Constructed and discarded, so the filter can only reach it through what its constructor
        // does.
        new AbstractUserProvider<String>() {
            @Override
            protected List<String> getLocalUsers() {
                return Collections.singletonList("admin");
            }

            @Override
            protected LocalUser transform(String user) {
                return LocalUser.builder().outerId("1").username(user).build();
            }
        };
        filter = new SyncUserFilter();
    }

    private static String encrypt(String text, String secret) throws Exception {
        // Mirrors SecurityUtils.decrypt in reverse: the MD5 of the secret as an AES key, ECB with
        // PKCS5 padding, and standard Base64 output.
        byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private MockHttpServletResponse users(String authorization) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth/users");
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, (req, res) -> { });
        return response;
    }

    @Test
    void encryptedClientIdGetsTheUsers() throws Exception {
        MockHttpServletResponse response = users(encrypt("test", "123456"));

        assertThat(response.getStatus()).isEqualTo(200);
        assertThat(response.getContentAsString()).contains("\"success\":true").contains("\"username\":\"admin\"");
    }

    @Test
    void filterMadeBeforeTheProviderWaitsForIt() {
        SyncUserProvider<?> provider = SyncUserFilter.sharedProvider();
        // The shared provider is saved and unbound, then restored in finally so the other tests
        // still see it.
        SyncUserFilter.bind(null);
        try {
            assertThatCode(SyncUserFilter::new).doesNotThrowAnyException();
        } finally {
            SyncUserFilter.bind(provider);
        }
    }

    @Test
    void missingOrWrongPassportIsRefused() throws Exception {
        // No header gives 401, and a header that decrypts to another id gives 403.
        assertThat(users(null).getStatus()).isEqualTo(401);
        assertThat(users(encrypt("other", "123456")).getStatus()).isEqualTo(403);
        // A wrong secret does not decrypt to the client id and is refused like a wrong id.
        assertThat(users(encrypt("test", "wrong")).getStatus()).isEqualTo(403);
        // An exclamation mark is outside the Base64 alphabet, so decoding fails and the request
        // gets 403.
        assertThat(users("not-base64!").getStatus()).isEqualTo(403);
    }
}
