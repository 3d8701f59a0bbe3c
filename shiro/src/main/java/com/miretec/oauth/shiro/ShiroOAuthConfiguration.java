/*
 * Wires Shiro into the OAuth single sign-on flow, alongside the imported conflict and registry
 * configurations. The beans chain through an application-supplied OAuthAuthorizationExtractor.
 * When that extractor exists, a realm is built from it. The realm in turn enables the modifier,
 * which receives the existing Shiro security manager and filter. The extractor and a token factory
 * together enable the session converter, which turns an OAuth user into a Shiro login. The
 * authentication listener is registered unconditionally.
 */
package com.miretec.oauth.shiro;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.shiro.listener.OAuthAuthenticationListener;
import com.miretec.oauth.shiro.realm.OAuthAuthorizationExtractor;
import com.miretec.oauth.shiro.realm.OAuthRealm;
import com.miretec.oauth.shiro.transform.ShiroTokenFactory;
import com.miretec.oauth.shiro.transform.impl.MonkeyShiroConfigModifier;
import com.miretec.oauth.shiro.transform.impl.OAuthShiroTokenFactory;
import com.miretec.oauth.spring.config.ConflictOAuthConfiguration;
import com.miretec.oauth.spring.config.OAuthRegistryConfig;

import org.apache.shiro.authc.AuthenticationListener;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import({ConflictOAuthConfiguration.class, OAuthRegistryConfig.class})
public class ShiroOAuthConfiguration {

    // Default token factory, registered only when the application defines no ShiroTokenFactory of
    // its own, so a custom factory replaces it.
    @ConditionalOnMissingBean(ShiroTokenFactory.class)
    @Bean
    public ShiroTokenFactory<Object> shiroTokenFactory() {
        return new OAuthShiroTokenFactory();
    }

    @ConditionalOnMissingBean(TomcatContextCustomizer.class)
    @ConditionalOnClass(name = "org.apache.catalina.startup.Tomcat")
    @Bean
    public TomcatContextCustomizer tomcatContextCustomizer(OAuth2SsoClient ssoClient) {
        // Names the container session cookie after the OAuth client id, e.g. client "crm" gives
        // "crm-session", so apps on one host keep separate cookies. Registered only when Tomcat is
        // on the classpath and no customizer exists. Taking the client initializes it before
        // Tomcat starts.
        return context -> context.setSessionCookieName(ssoClient.getProperties().getClientId() + "-session");
    }

    // Registered only when an extractor bean is present; without one, neither the realm nor the
    // modifier that depends on it is created.
    @Bean
    @ConditionalOnBean(OAuthAuthorizationExtractor.class)
    public <T> OAuthRealm oAuthRealm(OAuthAuthorizationExtractor<T> authorizationExtractor) {
        return new OAuthRealm(authorizationExtractor);
    }

    // Hands the container's existing WebSecurityManager and AbstractShiroFilter to the modifier
    // together with the OAuth realm, so those beans must already exist.
    @Bean
    @ConditionalOnBean(OAuthRealm.class)
    public MonkeyShiroConfigModifier modifier(
            WebSecurityManager manager,
            AbstractShiroFilter filter,
            OAuthRealm oAuthRealm) {
        return new MonkeyShiroConfigModifier(manager, filter, oAuthRealm);
    }

    @Bean
    public AuthenticationListener authenticationListener() {
        return new OAuthAuthenticationListener();
    }

    // Needs both a token factory and an extractor; their type parameter T must agree, because
    // produced tokens and extracted users describe the same user type.
    @Bean
    @ConditionalOnBean({ShiroTokenFactory.class, OAuthAuthorizationExtractor.class})
    public <T> SSOSessionConverter<T> shiroSessionConverter(
            WebSecurityManager manager,
            ShiroTokenFactory<T> shiroTokenFactory,
            OAuthAuthorizationExtractor<T> extractor) {
        return new ShiroSessionConverter<>(shiroTokenFactory, manager, extractor);
    }
}
