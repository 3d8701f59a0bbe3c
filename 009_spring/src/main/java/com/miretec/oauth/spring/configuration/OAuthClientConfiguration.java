package com.miretec.oauth.spring.configuration;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.domain.data.Tuple;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

public class OAuthClientConfiguration {

  private static final Logger log = LoggerFactory.getLogger(OAuthClientConfiguration.class);

  /**
   * Builds the SSO client from OAuthProperties. The user service and session converter arrive as
   * lazy proxies, so the real beans are resolved on first use, not when this bean is built.
   */
  @Bean
  public <T> OAuth2SsoClient ssoClient(
      @Lazy OAuth2SsoUserService<T> ssoUserService,
      @Lazy SSOSessionConverter<T> sessionConverter,
      OAuthProperties oAuthProperties) {
    DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
    OAuth2SsoProperties properties = new OAuth2SsoProperties();
    // Turns a null auditing flag into false; only an explicit true stays true.
    properties.setAuditing(Boolean.TRUE.equals(properties.getAuditing()));
    properties.setClientId(oAuthProperties.getClientId());
    properties.setClientSecret(oAuthProperties.getClientSecret());
    // Only non-blank settings replace what a fresh OAuth2SsoProperties already holds.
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
    properties.setAutoRedirect(oAuthProperties.isAutoRedirect());
    if (StringUtils.isNotBlank(oAuthProperties.getCookiePath())) {
      properties.setCookiePath(oAuthProperties.getCookiePath());
    }
    if (StringUtils.isNotBlank(oAuthProperties.getRewrite())) {
      properties.setRewrite(Tuple.parse(oAuthProperties.getRewrite()));
    }
    // Copying into a HashSet drops duplicate URIs; a null or empty list falls back to allowing
    // only "/login".
    if (CollectionUtils.isNotEmpty(oAuthProperties.getAllowUris())) {
      properties.setAllowUris(new HashSet<>(oAuthProperties.getAllowUris()));
    } else {
      properties.setAllowUris(Stream.of("/login").collect(Collectors.toSet()));
    }
    // These two endpoints are fixed here and cannot be set through OAuthProperties.
    properties.setUserInfoUri("/api/login/user-info");
    properties.setCheckAccessTokenUri("/api/login/oauth/check_token");
    client.setProperties(properties);
    client.setSessionConverter(sessionConverter);
    client.setUserInfoService(ssoUserService);
    // init runs last so it sees the properties, converter and user service set above.
    client.init();
    return client;
  }
}
