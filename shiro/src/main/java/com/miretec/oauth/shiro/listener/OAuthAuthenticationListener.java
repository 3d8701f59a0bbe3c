/*
 * Shiro authentication listener that logs successful logins. On logout it hands the current
 * request to the SSO client's entry point and then expires every cookie that request carried. The
 * request and response come from RequestContext, so a logout with no current request does nothing
 * here.
 */
package com.miretec.oauth.shiro.listener;

import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.common.cookie.CookieFactory;
import com.miretec.oauth.entry.AuthenticationEntryPoint;
import com.miretec.oauth.spring.utils.RequestContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationListener;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * @className: OAuthAuthenticationListener
 * @description: oauth 鉴权监听器
 */
@Slf4j
@NoArgsConstructor
public class OAuthAuthenticationListener implements AuthenticationListener {
    @Override
    public void onSuccess(AuthenticationToken token, AuthenticationInfo info) {
        log.info("【OAuth】成功完成鉴权");
    }

    @Override
    public void onFailure(AuthenticationToken token, AuthenticationException ae) {
    }

    @Override
    public void onLogout(PrincipalCollection principals) {
        final AuthenticationEntryPoint entryPoint = OAuth2SsoClientInitializer.entryPoint();
        // Without an SSO entry point, logout neither calls it nor clears cookies.
        if (null != entryPoint) {
            RequestContext.getRequest().ifPresent(request -> {
                entryPoint.logout(request);
                clearCookies(request);
            });
        }
    }

    private void clearCookies(HttpServletRequest request) {
        // getCookies() returns null when the request sent no cookies.
        if (null != request.getCookies()) {
            RequestContext.getResponse().ifPresent(response -> {
                for (Cookie cookie : request.getCookies()) {
                    // An empty cookie with the same name and max age 0 tells the browser to delete
                    // that cookie; with no current response, nothing is sent.
                    Cookie expired = CookieFactory.of(cookie.getName(), "");
                    expired.setMaxAge(0);
                    response.addCookie(expired);
                }
            });
        }
    }
}
