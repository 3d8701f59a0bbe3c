/*
 * Builds cookies whose name carries the client id as a suffix. For example, name oauth with client
 * id web gives oauth-web; when no properties are available the suffix is unknown.
 */
package com.miretec.oauth.common.cookie;

import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.configuration.OAuth2SsoProperties;

import javax.servlet.http.Cookie;

public final class CookieFactory {
    public static Cookie of(String name, String value) {
         return new Cookie(name + "-" + getClientId(), value);
    }

    private static String getClientId() {
        OAuth2SsoProperties properties = OAuthContext.getProperties();
        if(null != properties) {
            return properties.getClientId();
        }
        return "unknown";
    }
}
