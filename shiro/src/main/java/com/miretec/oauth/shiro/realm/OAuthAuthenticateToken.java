/*
 * Shiro token that wraps an OAuth user object; OAuthRealm accepts only this type, and the same
 * object serves as both principal and credentials.
 */
package com.miretec.oauth.shiro.realm;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * @className: OAuthAuthenticateToken
 * @packageName: com.miretec.oauth.shiro.realm
 * @description: oauth 鉴定token
 */
@Getter
@RequiredArgsConstructor
public class OAuthAuthenticateToken implements AuthenticationToken {
    private final Object principal;

    @Override
    public Object getCredentials() {
        return this.principal;
    }
}
