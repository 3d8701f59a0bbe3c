/*
 * Sets up a Shiro session manager so the session id travels only in a cookie named after the OAuth
 * client id, with path "/". A DefaultWebSessionManager is changed in place and returned; any other
 * manager is replaced by a new DefaultWebSessionManager.
 */
package com.miretec.oauth.shiro.utils;

import com.miretec.oauth.common.OAuthContext;

import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;

/**
 * Shiro Session 每个Client中的名称固定、Path固定
 **/
public abstract class ShiroSessionUtils {

    public static SessionManager enhance(SessionManager sessionManager) {

        if(sessionManager instanceof DefaultWebSessionManager) {
            // Client id "app1" gives the cookie name "shiro-session-app1", so each client on one
            // host keeps its own session cookie.
            Cookie cookie = new SimpleCookie("shiro-session-"+ OAuthContext.getProperties().getClientId());
            // Path "/" sends the cookie with requests to every path on the host.
            cookie.setPath("/");
            DefaultWebSessionManager targetMgr = (DefaultWebSessionManager) sessionManager;
            targetMgr.setSessionIdCookie(cookie);
            targetMgr.setSessionIdUrlRewritingEnabled(false);
            targetMgr.setSessionIdCookieEnabled(true);
            return sessionManager;
        } else {
            // None of the given manager's settings carry over to this new instance.
            DefaultWebSessionManager manager = new DefaultWebSessionManager();
            Cookie cookie = new SimpleCookie("shiro-session-"+ OAuthContext.getProperties().getClientId());
            cookie.setPath("/");
            manager.setSessionIdCookie(cookie);
            manager.setSessionIdUrlRewritingEnabled(false);
            return manager;
        }
    }

}
