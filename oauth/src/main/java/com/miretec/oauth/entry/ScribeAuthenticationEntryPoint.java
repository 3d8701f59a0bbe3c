/*
 * Runs every OAuth2 call through a scribejava service built against SecurityServerApi. configure
 * must run first, because it stores the properties and builds the service that the other methods
 * use. Login starts at redirectUrl, which packs a state value and the original target location
 * into the state parameter. The code that comes back is then exchanged in getAccessToken, using
 * the same configured redirect URI. Scribejava tokens are turned into OAuthSSOToken through
 * convertToken, and failures are logged and become null or false, except that a token error
 * response during code exchange yields an empty OAuthSSOToken.
 */
package com.miretec.oauth.entry;

import com.miretec.oauth.builder.OAuthStateBuilder;
import com.miretec.oauth.builder.RandomOAuthStateBuilder;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.entry.scribe.CheckTokenResult;
import com.miretec.oauth.entry.scribe.DynamicOAuth20Service;
import com.miretec.oauth.entry.scribe.SecurityServerApi;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.utils.OAuthStateUtils;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * OAuth2认证信息管理入口实现。
 */
@Slf4j
public class ScribeAuthenticationEntryPoint extends AbstractAuthenticationEntryPoint {

    /**
     * Shared by every redirectUrl call; the result of its build() becomes the first part of the
     * state.
     */
    private final OAuthStateBuilder stateBuilder = new RandomOAuthStateBuilder();
    private OAuth2SsoProperties properties;
    /**
     * This stays null until configure runs, and every OAuth call goes through it, so calling those
     * methods before configure throws NullPointerException.
     */
    private DynamicOAuth20Service oAuth20Service;

    @Override
    public void configure(OAuth2SsoProperties properties) {
        this.properties = properties;
        // 实例化服务
        oAuth20Service = (DynamicOAuth20Service) new ServiceBuilder(properties.getClientId())
                .apiSecret(properties.getClientSecret()).defaultScope(properties.getScope())
                .build(new SecurityServerApi(properties));
    }

    @Override
    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public OAuthSSOToken getClientToken() {
        try {
            // Client credentials grant: it uses only the client id and secret, with no user code.
            OAuth2AccessToken accessToken = oAuth20Service.getAccessTokenClientCredentialsGrant();
            return convertToken(accessToken);
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取clientToken失败，原因:" + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType) {
        // A token error response becomes an empty OAuthSSOToken, so a caller can tell a rejected
        // code (empty token) from a failed call (null).
        try {
            // The configured redirect URI is sent, the same one redirectUrl sends.
            OAuth2AccessToken accessToken = oAuth20Service.withCallback(properties.getRedirectUri()).getAccessToken(code);
            return convertToken(accessToken);
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取accessToken失败，原因:" + e.getMessage(), e);
            return null;
        } catch (OAuth2AccessTokenErrorResponse ex) {
            // oauth服务返回错误。
            return new OAuthSSOToken();
        }
    }

    @Override
    public boolean checkAccessToken(String accessToken, String username) {
        try {
            // The check goes through the service instead of the inherited HTTP call; the user name
            // must match and the token must be active.
            CheckTokenResult result = oAuth20Service.checkAccessToken(accessToken);
            return username.equals(result.getUserName()) && result.isActive();
        } catch (InterruptedException | ExecutionException | IOException e) {
            log.error("【OAuth鉴权】检查accessToken有效性失败，原因:" + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType, String redirect) {
        try {
            // A non-blank redirect selects the legacy redirect form; a blank or null redirect
            // falls back to the configured redirect URI, the same as the two-argument form.
            DynamicOAuth20Service service =
                    StringUtils.isNotBlank(redirect) ? oAuth20Service.withLegacyRedirect(redirect) : oAuth20Service
                            .withCallback(properties.getRedirectUri());
            OAuth2AccessToken accessToken = service.getAccessToken(code);
            return convertToken(accessToken);
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】获取accessToken失败，原因:" + e.getMessage(), e);
            return null;
        } catch (OAuth2AccessTokenErrorResponse ex) {
            // oauth服务返回错误。
            return new OAuthSSOToken();
        }
    }

    @Override
    public OAuthSSOToken refreshAccessToken(String refreshToken) {
        try {
            OAuth2AccessToken accessToken = oAuth20Service.refreshAccessToken(refreshToken);
            return convertToken(accessToken);
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】刷新accessToken失败，原因:" + e.getMessage(), e);
            return null;
        } catch (OAuth2AccessTokenErrorResponse ex) {
            // Here a token error response gives null, the same as a failed call, unlike the code
            // exchange methods.
            return null;
        }
    }

    @Override
    public String redirectUrl(OAuthRequestParser context) {
        // OAuthStateUtils combines the target location with the builder's value, so the location
        // travels through the login round trip inside state.
        String originRedirect = context.getLocation(properties.getLocalUrl());
        String state = OAuthStateUtils.build(stateBuilder.build(), originRedirect);
        // The configured redirect URI is the same one getAccessToken sends, so the code exchange
        // repeats the value the authorization request carried.
        return oAuth20Service.withCallback(properties.getRedirectUri()).getAuthorizationUrl(state);
    }

    @Override
    public boolean logout(HttpServletRequest request) {
        // Returns false when the request carries no access token, so nothing is revoked; true
        // means the revoke call finished without an exception.
        OAuthRequestParser parsed = OAuthRequestParser.parse(request);
        try {
            String accessToken = parsed.getAccessToken();
            if (StringUtils.isBlank(accessToken)) {
                return false;
            }
            oAuth20Service.revokeToken(accessToken);
            return true;
        } catch (IOException | InterruptedException | ExecutionException e) {
            log.error("【OAuth鉴权】开放认证登出失败，原因:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Fields are copied one by one: expiresIn is widened to long, with null kept as null, and the
     * user id comes from the extra user_id parameter of the token response.
     */
    private OAuthSSOToken convertToken(OAuth2AccessToken accessToken) {
        OAuthSSOToken token = new OAuthSSOToken();
        token.setAccessToken(accessToken.getAccessToken());
        token.setExpiresIn(accessToken.getExpiresIn() == null ? null : accessToken.getExpiresIn().longValue());
        token.setRefreshToken(accessToken.getRefreshToken());
        token.setScope(accessToken.getScope());
        token.setUserId(accessToken.getParameter("user_id"));
        return token;
    }
}
