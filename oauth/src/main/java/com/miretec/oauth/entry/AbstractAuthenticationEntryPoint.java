/*
 * Shared logic for the OAuth2 entry points: checking a token against the check-token endpoint, the
 * three-argument access token call, and looking up user info. Subclasses supply getProperties,
 * which these methods read for the client credentials and endpoint URIs. Subclasses also supply
 * the two-argument getAccessToken, which the three-argument form calls. Subclasses may override
 * any of these methods.
 */
package com.miretec.oauth.entry;

import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.entry.scribe.CheckTokenResult;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2认证信息管理入口抽象类。
 */
public abstract class AbstractAuthenticationEntryPoint implements AuthenticationEntryPoint {

    public static final String AUTH_HEADER = "Authorization";
    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationEntryPoint.class);

    @Override
    public boolean checkAccessToken(String accessToken, String username) {
        try {
            OAuth2SsoProperties properties = getProperties();
            // Use basic authentication as client_id:client_secret
            String basicString = properties.getClientId() + ":" + properties.getClientSecret();
            // The token goes as the "token" parameter with caching turned off, and the reply body
            // is parsed into a CheckTokenResult.
            String response = RestClient.create().url(properties.getCheckAccessTokenUri())
                    .addHeader(AUTH_HEADER, "Basic " + Base64.encodeBase64String(basicString.getBytes()))
                    .addHeader("Cache-Control", "no-cache").addParam("token", accessToken)
                    .build()
                    .executeForString();
            CheckTokenResult result = JacksonUtil.fromJson(response, CheckTokenResult.class);
            // The token counts as valid only when the reply parsed, reports the token as active
            // and names the same user; a null username is never valid.
            return result != null && result.isActive() && username != null
                    && username.equals(result.getUserName());
        } catch (IOException | RestClient.RestClientException e) {
            // An IOException or a RestClientException is logged and reported as an invalid token
            // rather than rethrown.
            logger.error(e.getMessage());
            return false;
        }
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType, String redirect) {
        // The redirect argument is ignored here; a subclass that needs it overrides this form.
        return getAccessToken(code, grantType);
    }

    @Override
    public SSOUserInfo getUserInfo(String accessToken) {
        try {
            // The token is sent as a Bearer credential to the user info URI; on IOException the
            // stack trace is printed and null is returned.
            String result = RestClient.create().url(getProperties().getUserInfoUri())
                    .addHeader(AUTH_HEADER, "Bearer " + accessToken).build().executeForString();
            return JacksonUtil.fromJson(result, SSOUserInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
