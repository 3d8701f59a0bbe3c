/*
 * Holds the SSO client's properties, session converter and user service, and passes itself to
 * OAuth2SsoClientInitializer when init runs. The initializer stores it as the shared client and
 * gives it a fresh OAuth2SsoProperties if none was set.
 */
package com.miretec.oauth.client;

import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.utils.CastUtils;

public class DefaultOAuth2SsoClient implements OAuth2SsoClient {

    private OAuth2SsoProperties                 properties;
    
    /**
     * Starts as a DefaultSessionConverter; setSessionConverter replaces it, and null is accepted.
     */
    private SSOSessionConverter                 sessionConverter = new DefaultSessionConverter();
    private OAuth2SsoUserService                userService;

    @Override
    public void init() {
        // The initializer reads getProperties() during this call to configure its entry point, so
        // properties set afterwards do not reach that entry point.
        OAuth2SsoClientInitializer.initialize(this);
    }


    @Override
    public void setUserInfoService(OAuth2SsoUserService userInfoService) {
        this.userService = userInfoService;
    }

    @Override
    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public void setProperties(OAuth2SsoProperties properties) {
        this.properties = properties;
    }

    @Override
    public <T> SSOSessionConverter<T> getSessionConverter() {
        // Unchecked cast: T is whatever the caller asks for, with no runtime check.
        return CastUtils.cast(sessionConverter);
    }

    @Override
    public void setSessionConverter(SSOSessionConverter sessionConverter) {
        this.sessionConverter = sessionConverter;
    }

    @Override
    public <T> OAuth2SsoUserService<T> getUserService() {
        // Null until setUserInfoService is called; the same unchecked cast applies.
        return CastUtils.cast(this.userService);
    }
}
