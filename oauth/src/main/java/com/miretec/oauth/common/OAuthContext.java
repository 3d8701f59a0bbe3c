/*
 * Static access point to the SSO client, its properties and the client token, each read from
 * OAuth2SsoClientInitializer on every call.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;

import org.apache.http.util.Asserts;

public final class OAuthContext {
    private static final OAuthContext CONTEXT = new OAuthContext();

    /**
     * Asserts.notNull throws IllegalStateException with a configuration hint when no token was
     * obtained, so this method never returns null.
     */
    public static OAuthSSOToken clientToken() {
        OAuthSSOToken clientToken = OAuth2SsoClientInitializer.clientToken();
        Asserts.notNull(clientToken, "客户端密钥获取失败！请检查配置或者本地网络连接！信息：clientToken");
        return clientToken;
    }

    public static OAuth2SsoClient getClient() {
        return OAuth2SsoClientInitializer.getClient();
    }

    /**
     * Goes through getClient() on each call, so it always reflects the client currently held by
     * the initializer.
     */
    public static OAuth2SsoProperties getProperties() {
        return getClient().getProperties();
    }

    public OAuthContext sharedContext() {
        return CONTEXT;
    }
}
