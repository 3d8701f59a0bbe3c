/*
 * Token factory that wraps any user object in an OAuthAuthenticateToken, the only token type
 * OAuthRealm accepts, and reports login state from the current Shiro subject.
 */
package com.miretec.oauth.shiro.transform.impl;

import com.miretec.oauth.shiro.realm.OAuthAuthenticateToken;
import com.miretec.oauth.shiro.transform.ShiroTokenFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * @description: sso token 工厂
 */
@Slf4j
public class OAuthShiroTokenFactory implements ShiroTokenFactory<Object> {
    @Override
    public AuthenticationToken produce(Object user) {
        return new OAuthAuthenticateToken(user);
    }

    @Override
    public boolean isAuthenticated() {
        return SecurityUtils.getSubject().isAuthenticated();
    }
}
