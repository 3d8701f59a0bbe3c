/*
 * Shiro realm that authenticates OAuthAuthenticateToken logins and hands both principal mapping
 * and authorization data to the injected extractor.
 */
package com.miretec.oauth.shiro.realm;

import com.miretec.oauth.utils.CastUtils;

import lombok.RequiredArgsConstructor;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * @className: OAuthRealm
 * @packageName: com.miretec.oauth.shiro.realm
 * @description: OAuth 领域
 */
@RequiredArgsConstructor
public class OAuthRealm extends AuthorizingRealm {
    private final OAuthAuthorizationExtractor<?> authorizationExtractor;

    @Override
    public boolean supports(AuthenticationToken token) {
        // Other token types are left to the security manager's other realms.
        return token instanceof OAuthAuthenticateToken;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return authorizationExtractor.extract(principals);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The stored principal is whatever the extractor derives from the OAuth user, which is
        // cast unchecked to the extractor's type. The token's credentials are that same user
        // object and are passed back, so the realm's credentials check compares the object with
        // itself.
        return new SimpleAuthenticationInfo(authorizationExtractor.extractPrincipal(CastUtils.cast(token.getPrincipal())),
                token.getCredentials(), super.getName());
    }

}
