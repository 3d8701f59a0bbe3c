/*
 * Shares one client across test classes: the first init starts the stub on port 0, reads back the
 * port it was given, points the client at it and initializes it, and later calls return the same
 * client. Synchronization keeps parallel first calls from starting two stubs.
 */
package com.miretec.oauth;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.stubs.SsoServerStub;

import java.io.IOException;
import java.util.Map;

/**
 * The process-wide client of the core tests, initialized once against an in-process SSO stand-in.
 */
public final class TestClient {

    private static DefaultOAuth2SsoClient client;

    private TestClient() {
    }

    public static synchronized DefaultOAuth2SsoClient init() throws IOException {
        if (client == null) {
            // The map pairs test with 123456, the same values SyncUserFilterTest uses as client id
            // and secret.
            int port = new SsoServerStub(Map.of("test", "123456"), null).start(0).getAddress().getPort();
            OAuth2SsoProperties properties = new OAuth2SsoProperties();
            properties.setServerUrl("http://localhost:" + port);
            client = new DefaultOAuth2SsoClient();
            client.setProperties(properties);
            client.setUserInfoService(new DefaultUserService<LocalUser>(user -> user));
            client.init();
        }
        return client;
    }
}
