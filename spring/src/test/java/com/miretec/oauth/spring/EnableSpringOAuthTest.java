/*
 * Builds a plain annotation context with @EnableSpringOAuth. Its beans supply properties loaded
 * from a test file and pointed at an SSO stub, plus the user service and the session converter.
 * The stub must be started before the context, because oAuthProperties() reads the stub's port
 * when the bean is created.
 */
package com.miretec.oauth.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.spring.annotation.EnableSpringOAuth;
import com.miretec.oauth.spring.properties.OAuthProperties;
import com.miretec.stubs.SsoServerStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @EnableSpringOAuth with settings read by OAuthProperties.load builds a working client.
 */
class EnableSpringOAuthTest {

    /**
     * Static so the nested configuration's bean method can read the port the test sets.
     */
    private static int ssoPort;

    @Configuration
    @EnableSpringOAuth
    static class Application {

        @Bean
        public OAuthProperties oAuthProperties() throws Exception {
            // The leading slash makes the path start at the classpath root.
            OAuthProperties properties = OAuthProperties.load("/oauth-test.properties");
            properties.setServerUrl("http://localhost:" + ssoPort);
            return properties;
        }

        @Bean
        public OAuth2SsoUserService<LocalUser> ssoUserService() {
            return new DefaultUserService<>(user -> user);
        }

        @Bean
        public SSOSessionConverter<SSOUserInfo> sessionConverter() {
            return new DefaultSessionConverter();
        }
    }

    @Test
    void clientIsBuiltFromSettingsAndAuthenticates() throws Exception {
        ssoPort = new SsoServerStub(Map.of("test", "123456"), null).start(0).getAddress().getPort();

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
            OAuth2SsoProperties properties = context.getBean(OAuth2SsoClient.class).getProperties();

            assertThat(properties.getClientId()).isEqualTo("test");
            assertThat(properties.getRedirectUri()).isEqualTo("http://localhost:9090/oauth/callback");
            // Two entries come from the file, and load appends "/login.jsp" to any list it reads.
            assertThat(properties.getAllowUris()).containsExactlyInAnyOrder("/public/**", "/health", "/login.jsp");
            // Only an explicit true in the file gives true, because the configuration copies the
            // value with Boolean.TRUE.equals.
            assertThat(properties.getAuditing()).isTrue();
            // Building the client already fetched a token from the stub, which issues tokens only
            // to client test with secret 123456, so the file's credentials match those.
            assertThat(OAuth2SsoClientInitializer.authenticated()).isTrue();
            assertThat(OAuth2SsoClientInitializer.entryPoint().getClientToken().getAccessToken()).isNotBlank();
        }
    }
}
