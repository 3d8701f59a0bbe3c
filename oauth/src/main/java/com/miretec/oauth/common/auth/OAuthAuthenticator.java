/*
 * Decides for each servlet request whether the caller is signed in through SSO. authenticate
 * parses the request and skips auth-protocol requests. It then validates the access token for the
 * user through the authentication entry point, falls back to the refresh token, and fills the HTTP
 * session with the converted local user on success. Otherwise it redirects to login or reports
 * failure. checkStatus lets static resources and configured allow-list URIs through. Both rely on
 * the client and entry point injected through OAuth2PostAware before first use.
 */
package com.miretec.oauth.common.auth;

import com.miretec.oauth.common.OAuth2PostAware;
import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.common.cookie.CookieFactory;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.utils.UserConvertUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OAuthAuthenticator extends OAuth2PostAware {
    /**
     * Suffixes that mark a request as a static resource; the test is a case-sensitive match on the
     * end of the URI.
     */
    private static final List<String> RESOURCE_TYPES =
            Arrays.asList(".js", ".css", ".ico", ".jpg", ".png", ".svg", ".gif",".eot",".ttf",".woff");

    private static class SingletonHolder {
        private static final OAuthAuthenticator INSTANCE = new OAuthAuthenticator();
    }

    public static OAuthAuthenticator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean checkStatus(HttpServletRequest request) {
        return !checkResource(request.getRequestURI()) ||
                checkAllowed(request.getRequestURI(), client.getProperties().getAllowUris());
    }

    public AuthStatus authenticate(OAuthFilterContext context) throws IOException {
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();

        OAuthRequestParser parsed = OAuthRequestParser.parse(request);

        String accessToken = parsed.getAccessToken();
        String username = parsed.getUsername();

        // Requests the parser marks as auth requests get SKIP before any token is looked at.
        if (parsed.isAuthRequest()) {
            return AuthStatus.SKIP;
        }

        // Both token and username must be present; if either is null, control goes straight to the
        // redirect decision.
        if (null != accessToken &&
                null != username) {

            // A valid token whose session cannot be filled yields REDIRECT, but no redirect is
            // actually sent on this path.
            if (authenticationEntryPoint.checkAccessToken(accessToken, username)) {
                if (authenticateSuccess(request, accessToken)) {
                    return AuthStatus.SUCCESS;
                }
                return AuthStatus.REDIRECT;
            }
            // Token rejected: a successful refresh writes the new token cookies, and the session
            // is filled with the refreshed token; as above, a session that cannot be filled yields
            // REDIRECT.
            String refreshToken = parsed.getRefreshToken();
            OAuthSSOToken refreshedToken = refreshAccessToken(response, refreshToken);
            if (null != refreshedToken) {
                if (authenticateSuccess(request, refreshedToken.getAccessToken())) {
                    return AuthStatus.SUCCESS;
                }
                return AuthStatus.REDIRECT;
            }
        }

        // Reached with no credentials, or after both the token check and the refresh failed. A
        // redirect is sent when the request asks for one or auto-redirect is configured: an
        // oauth-clientId marker cookie is added, the entry point logs the user out, and the
        // browser goes to the login URL.
        if (parsed.needRedirect() || client.getProperties().isAutoRedirect()) {
            response.addCookie(CookieFactory.of("oauth", "1"));
            authenticationEntryPoint.logout(request);
            response.sendRedirect(authenticationEntryPoint.redirectUrl(parsed));
            return AuthStatus.REDIRECT;
        }
        return AuthStatus.FAIL;
    }

    /**
     * Skips the user lookup when the session converter reports the session complete, so an
     * established session costs no user-info call. Otherwise it fetches the user info and exposes
     * it as request attribute user. It then converts that info through the client's user service,
     * and the converter's result decides success.
     */
    private boolean authenticateSuccess(HttpServletRequest request, String accessToken) {
        HttpSession session = request.getSession();
        if (!client.getSessionConverter().isComplete(session)) {
            SSOUserInfo userInfo = authenticationEntryPoint.getUserInfo(accessToken);
            request.setAttribute("user", userInfo);
            Object user = UserConvertUtils.convert(client.getUserService(), userInfo);
            return client.getSessionConverter().convert(session, user);
        }
        return true;
    }

    /**
     * A null refresh token or a failed refresh returns null and adds no cookies.
     */
    private OAuthSSOToken refreshAccessToken(HttpServletResponse response, String refreshToken) {
        if (null != refreshToken) {
            OAuthSSOToken refreshedToken = authenticationEntryPoint.refreshAccessToken(refreshToken);
            if (null == refreshedToken) return null;
            for (Cookie cookie : refreshedToken.toCookies()) {
                response.addCookie(cookie);
            }
            return refreshedToken;
        }
        return null;
    }

    /**
     * Returns false for a static resource and true otherwise; for example, /logo.png gives false
     * and /home gives true.
     */
    private boolean checkResource(String requestURI) {
        for (String type : RESOURCE_TYPES) {
            if (requestURI.endsWith(type)) return false;
        }
        return true;
    }

    private boolean checkAllowed(String uri, Set<String> uris) {
        for (String perUri : uris) {
            if (perUri.endsWith("/**") &&
                    uri.startsWith(perUri.substring(0, perUri.indexOf("/**"))) ||
                    uri.equals(perUri)) return true;
        }
        return false;
    }
}
