/*
 * Turns an OAuth-authenticated user into a logged-in Shiro subject for the current request. It
 * builds a web subject from the request, binds it with the security manager to the thread, and
 * logs in with a token from the factory. Failures are reported through RequestContext.sendError
 * and yield false. isComplete requires both Shiro and the token factory to report authentication.
 */
package com.miretec.oauth.shiro;

import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.shiro.realm.OAuthAuthorizationExtractor;
import com.miretec.oauth.shiro.transform.ShiroTokenFactory;
import com.miretec.oauth.spring.utils.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.subject.WebSubject;

/**
 * OAuth 授权用户公用 Session 转换器
 */
@Slf4j
@AllArgsConstructor
public class ShiroSessionConverter<T> implements SSOSessionConverter<T> {
    private final ShiroTokenFactory<T> factory;
    private final org.apache.shiro.mgt.SecurityManager securityManager;
    private final OAuthAuthorizationExtractor<T> authAuthorizationExtractor;

    @Override
    public boolean convert(HttpSession session, T user) {
        // A null user means no local account matched, so the error is sent and Shiro is never
        // touched.
        if (null == user) {
            String message = "【OAuth2.0】未匹配到用户，用户无权登录系统！请联系组织授权管理员！";
            log.error(message);
            RequestContext.sendError(message);
            return false;
        }

        // Outside a request this returns null, and the login call below then throws the
        // NullPointerException that is caught further down.
        Subject subject = createSubject();
        // 转换用户授权信息
        AuthenticationToken authenticationToken = factory.produce(user);
        try {
            subject.login(authenticationToken);
            subject.getSession().setAttribute("sessionFlag", true);
            // The extractor is notified only after login and the session flag both succeed.
            authAuthorizationExtractor.authenticateSuccess(user);
            return true;
        } catch (AuthenticationException e) {
            log.error("【OAuth2.0】转换登录信息时出错：" + e.getMessage());
            RequestContext.sendError(e.getMessage());
        } catch (NullPointerException e) {
            log.error("【OAuth2.0】当前不在请求环境下");
            RequestContext.sendError(e.getMessage());
        }

        return false;
    }

    @Override
    public boolean isComplete(HttpSession session) {
        Subject subject = SecurityUtils.getSubject();
        // Null-checked because no subject may be available to SecurityUtils on this thread.
        boolean passed = subject != null && subject.isAuthenticated();

        // Shiro authentication alone is not enough; the factory must also report the user as
        // authenticated.
        return passed && factory.isAuthenticated();
    }

    @Override
    public String expectRedirectUri(HttpServletRequest request) {
        // Returns null, so this converter proposes no redirect target.
        return null;
    }

    // 根据请求环境，构建当前的身份主体
    private Subject createSubject() {
        Subject subject = RequestContext.getRequestResponse()
                .map((request, response) ->
                        new WebSubject.Builder(securityManager, request, response).buildWebSubject()
                ).orElse(null);
        // Binding the manager and subject lets later SecurityUtils.getSubject() calls on this
        // thread, such as in isComplete, see the subject just built.
        ThreadContext.bind(securityManager);
        ThreadContext.bind(subject);
        return subject;
    }
}
