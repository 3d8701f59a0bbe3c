/*
 * Points ScribeJava's OAuth 2.0 API definition at endpoints read from OAuth2SsoProperties, so the
 * token, revoke and authorization URLs are read from configuration each time they are requested.
 * createService builds a DynamicOAuth20Service, which relies on this class for its properties and
 * client authentication.
 */
package com.miretec.oauth.entry.scribe;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.oauth.OAuth20Service;

public class SecurityServerApi extends DefaultApi20 {

    private OAuth2SsoProperties properties;

    public SecurityServerApi(OAuth2SsoProperties properties) {
        this.properties = properties;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return this.properties.getAccessTokenUri();
    }

    @Override
    public String getRevokeTokenEndpoint() {
        // The user logout URI serves as the revoke-token endpoint.
        return this.properties.getUserLogoutUri();
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return this.properties.getUserAuthorizationUri();
    }

    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    /**
     * Overriding this factory makes ScribeJava's service builder produce a DynamicOAuth20Service,
     * so callers can cast the built service to that type.
     */
    @Override
    public OAuth20Service createService(String apiKey, String apiSecret, String callback,
                                        String defaultScope, String responseType, String userAgent,
                                        HttpClientConfig httpClientConfig, HttpClient httpClient) {
        return new DynamicOAuth20Service(this, apiKey, apiSecret, callback,
                defaultScope, responseType, userAgent, httpClientConfig, httpClient);
    }

}
