/*
 * Stores SSO user info as a single session attribute. A session counts as logged in once that
 * attribute is present, and the post-login redirect is read from the OAuth state by
 * OAuthStateUtils.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthStateUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DefaultSessionConverter implements SSOSessionConverter<SSOUserInfo> {

    /**
     * Session key written by convert and checked by isComplete; both must use the same name.
     */
    private static final String USER_STORE_NAME = "userInfo";


    @Override
    public boolean convert(HttpSession session, SSOUserInfo userInfo) {
        session.setAttribute(USER_STORE_NAME, userInfo);
        // Always reports success; setAttribute is the only work done.
        return true;
    }

    @Override
    public boolean isComplete(HttpSession session) {
        return null != session.getAttribute(USER_STORE_NAME);
    }

    @Override
    public String expectRedirectUri(HttpServletRequest request) {
        return OAuthStateUtils.getRedirect(request);
    }

}
