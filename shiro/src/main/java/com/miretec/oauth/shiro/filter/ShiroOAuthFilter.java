/*
 * Shiro access-control filter that runs OAuth authentication for requests not yet logged in, then
 * uses the outcome to decide whether the filter chain goes on. isAccessAllowed stores the
 * authentication result as the "oauth" request attribute and returns false on that path. Shiro
 * then calls onAccessDenied, which reads that attribute.
 */
package com.miretec.oauth.shiro.filter;

import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.spring.utils.RequestContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.filter.AccessControlFilter;

/**
 * @className: ShiroOAuthFilter
 * @packageName: com.miretec.oauth.shiro.filter
 */
public class ShiroOAuthFilter extends AccessControlFilter {
    @Override
    public String getLoginUrl() {
        // Shiro's AccessControlFilter uses this value, the configured OAuth user authorization
        // URI, for its login redirect and for matching login requests.
        return OAuthContext.getProperties().getUserAuthorizationUri();
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
        // A request that already passes the status check, or whose subject is already logged in,
        // is let through without running authentication again.
        if (OAuthAuthenticator.getInstance().checkStatus((HttpServletRequest) request)
                || SecurityUtils.getSubject().isAuthenticated()) {
            return true;
        }
        boolean result = OAuthAuthenticator.getInstance()
                .authenticate(new OAuthFilterContext((HttpServletRequest) request, (HttpServletResponse) response, null)).isSuccess();
        // Stored for onAccessDenied, which runs next in the same request.
        request.setAttribute("oauth", result);
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) {
        // The chain continues unless authentication failed and RequestContext.isOAuth() is true. A
        // missing attribute counts as not failed, because BooleanUtils.isFalse(null) is false.
        return !BooleanUtils.isFalse((Boolean) request.getAttribute("oauth")) ||
                !RequestContext.isOAuth();
    }
}
