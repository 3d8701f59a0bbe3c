/*
 * Routes Shiro session handling by request type. OAuth requests use an internally built
 * DefaultWebSessionManager, and all others use the wrapped manager. Both read the same session-id
 * cookie, so a session started on one path can be found from the other.
 */
package com.miretec.oauth.shiro.delegate;

import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.spring.utils.RequestContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SessionContext;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.web.servlet.Cookie;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.session.mgt.WebSessionManager;

@Slf4j
public class DelegatingSessionManager implements WebSessionManager {
    private final SessionManager delegated;
    private final SessionManager used;

    /**
     * delegated must be assigned before build(), because build() reconfigures it.
     */
    private DelegatingSessionManager(SessionManager delegated) {
        this.delegated = delegated;
        this.used = build();
    }

    public static SessionManager create(SessionManager delegated) {
        return new DelegatingSessionManager(delegated);
    }

    @Override
    public boolean isServletContainerSessions() {
        // OAuth 请求下，返回 false，代表不使用 Servlet 容器的 Session 实现。
        return !RequestContext.isOAuth() && delegated instanceof WebSessionManager
                && ((WebSessionManager) delegated).isServletContainerSessions();
    }

    @Override
    public Session start(SessionContext context) {
        if (RequestContext.isOAuth()) {
            return used.start(context);
        } else {
            return delegated.start(context);
        }
    }

    @Override
    public Session getSession(SessionKey key) throws SessionException {
        if (RequestContext.isOAuth()) {
            try {
                return used.getSession(key);
            } catch (InvalidSessionException e) {
                // On OAuth requests an invalid session id, including an unknown or expired one,
                // yields no session rather than an error.
                return null;
            }
        } else {
            try {
                return delegated.getSession(key);
            } catch (UnknownSessionException e) {
                // A session unknown to the wrapped manager may have been started on an OAuth
                // request, so the OAuth manager is tried next; its own exceptions propagate.
                return used.getSession(key);
            }
        }
    }

    private DefaultWebSessionManager build() {
        DefaultWebSessionManager defaultWebSessionManager = new DefaultWebSessionManager();
        // For client id "crm" the cookie is "shiro-session-crm", distinct from Tomcat's
        // "crm-session" cookie, at path "/" so every URL sends it.
        Cookie cookie = new SimpleCookie("shiro-session-" + OAuthContext.getProperties().getClientId());
        cookie.setPath("/");
        defaultWebSessionManager.setSessionIdCookie(cookie);
        defaultWebSessionManager.setSessionIdUrlRewritingEnabled(false);
        // The same cookie instance is given to the wrapped manager when it is a
        // DefaultWebSessionManager, so both managers resolve one session id; URL rewriting is off,
        // so the id travels only in the cookie.
        if (delegated instanceof DefaultWebSessionManager) {
            DefaultWebSessionManager targetMgr = (DefaultWebSessionManager) delegated;
            targetMgr.setSessionIdCookie(cookie);
            targetMgr.setSessionIdUrlRewritingEnabled(false);
            targetMgr.setSessionIdCookieEnabled(true);
        }
        return defaultWebSessionManager;
    }
}
