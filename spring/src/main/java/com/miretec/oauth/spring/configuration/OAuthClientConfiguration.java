/*
 * Builds the single OAuth2SsoClient bean from the bound OAuthProperties. Values are copied into a
 * fresh OAuth2SsoProperties, and blank strings are skipped so the defaults of that object stay in
 * place. The user service and session converter are injected as @Lazy proxies, so Spring resolves
 * the real beans only when the client first calls them. The SyncUserProvider is looked up before
 * the client is initialized, and the initialized client is returned.
 */
package com.miretec.oauth.spring.configuration;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.domain.data.Tuple;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

@Slf4j
public class OAuthClientConfiguration {
    @Bean
    public <T> OAuth2SsoClient ssoClient(@Lazy OAuth2SsoUserService<T> ssoUserService,
                                         @Lazy SSOSessionConverter<T> sessionConverter,
                                         OAuthProperties oAuthProperties,
                                         ObjectProvider<SyncUserProvider<?>> syncUserProvider) {
        DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
        OAuth2SsoProperties properties = new OAuth2SsoProperties();
        // A null auditing flag counts as false, so an unset value disables auditing instead of
        // failing on unboxing.
        properties.setAuditing(Boolean.TRUE.equals(oAuthProperties.getAuditing()));
        properties.setClientId(oAuthProperties.getClientId());
        properties.setClientSecret(oAuthProperties.getClientSecret());
        if (StringUtils.isNotBlank(oAuthProperties.getLocalUrl())) {
            properties.setLocalUrl(oAuthProperties.getLocalUrl());
        }
        if (StringUtils.isNotBlank(oAuthProperties.getServerUrl())) {
            properties.setServerUrl(oAuthProperties.getServerUrl());
        }
        if (StringUtils.isNotBlank(oAuthProperties.getRedirectUri())) {
            properties.setRedirectUri(oAuthProperties.getRedirectUri());
        }
        if (StringUtils.isNotBlank(oAuthProperties.getUserAuthorizationUri())) {
            properties.setUserAuthorizationUri(oAuthProperties.getUserAuthorizationUri());
        }
        if (StringUtils.isNotBlank(oAuthProperties.getUserLogoutUri())) {
            properties.setUserLogoutUri(oAuthProperties.getUserLogoutUri());
        }
        // The autoRedirect flag is a primitive boolean, so it is copied every time, and false is
        // used when it is not configured.
        properties.setAutoRedirect(oAuthProperties.isAutoRedirect());
        if (StringUtils.isNotBlank(oAuthProperties.getCookiePath())) {
            properties.setCookiePath(oAuthProperties.getCookiePath());
        }
        if (StringUtils.isNotBlank(oAuthProperties.getRewrite())) {
            // The rewrite string is handed to Tuple.parse only when it is non-blank; otherwise no
            // rewrite is set.
            properties.setRewrite(Tuple.parse(oAuthProperties.getRewrite()));
        }
        if (CollectionUtils.isNotEmpty(oAuthProperties.getAllowUris())) {
            // Copying into a HashSet drops duplicates, for example ["/a", "/a"] becomes {"/a"}.
            properties.setAllowUris(new HashSet<>(oAuthProperties.getAllowUris()));
        } else {
            // A null or empty list falls back to the single allowed URI "/login".
            properties.setAllowUris(Stream.of(
                    "/login"
            ).collect(Collectors.toSet()));
        }
        // These two endpoint paths are fixed here and cannot be set through OAuthProperties.
        properties.setUserInfoUri("/api/login/user-info");
        properties.setCheckAccessTokenUri("/api/login/oauth/check_token");
        client.setProperties(properties);
        client.setSessionConverter(sessionConverter);
        client.setUserInfoService(ssoUserService);
        // The application's SyncUserProvider binds itself to SyncUserFilter when created, and the
        // filter asks for it as soon as it receives the client, so it is created first.
        syncUserProvider.getIfAvailable();
        // init runs only after every setter and the provider lookup have run.
        client.init();
        return client;
    }
}
