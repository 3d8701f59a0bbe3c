/*
 * Performs the authorization code exchange with plain HTTP calls, reading the endpoint URIs and
 * client credentials from the stored properties on every call. The properties come from the
 * OAuth2SsoClient at construction and can be replaced later through configure. getClientToken and
 * refreshAccessToken return null, and logout returns false.
 */
package com.miretec.oauth.entry;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.oauth.utils.OAuthRequestParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * 这里仅实现Authorization Code的认证方式。
 *
 * @deprecated
 */
@Deprecated
public class CodeAuthenticationEntryPoint extends AbstractAuthenticationEntryPoint {

    private OAuth2SsoProperties properties;

    /**
     * The properties are read from the client only once, here; afterwards only configure replaces
     * them.
     */
    public CodeAuthenticationEntryPoint(OAuth2SsoClient client) {
        this.properties = client.getProperties();
    }

    @Override
    public void configure(OAuth2SsoProperties properties) {
        this.properties = properties;
    }

    @Override
    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public OAuthSSOToken getClientToken() {
        return null;
    }

    @Override
    public OAuthSSOToken getAccessToken(String code, String grantType) {
        try {
            // The client id and secret go as request parameters, not as Basic credentials as in
            // checkAccessToken. The JSON reply is mapped straight onto OAuthSSOToken, and an
            // IOException yields null.
            String result = RestClient.create().url(properties.getAccessTokenUri()).addParam("client_id", properties.getClientId())
                    .addParam("client_secret", properties.getClientSecret()).addParam("code", code)
                    .addParam("grant_type", grantType).build().executeForString();
            return JacksonUtil.fromJson(result, OAuthSSOToken.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public OAuthSSOToken refreshAccessToken(String refreshToken) {
        return null;
    }

    @Override
    public String redirectUrl(OAuthRequestParser context) {
        try {
            // The login URI is built from the location the request context gives when handed
            // localUrl; if encoding fails, localUrl itself is returned as the redirect.
            return properties.getLoginUri(context.getLocation(properties.getLocalUrl()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return properties.getLocalUrl();
        }
    }

    @Override
    public boolean logout(HttpServletRequest request) {
        return false;
    }
}
