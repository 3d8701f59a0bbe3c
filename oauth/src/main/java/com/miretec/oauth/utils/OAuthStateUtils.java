/*
 * Carries the post-login address inside the OAuth state and, separately, in the session. build and
 * resolveRedirect are inverse over the part after the last dot; attachRedirect creates a session
 * if needed, while getRedirect never creates one.
 */
package com.miretec.oauth.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * state = 随机值 + "." + URL安全Base64编码的登录后重定向地址
 */
public abstract class OAuthStateUtils {

    private static final String SEPARATOR = ".";

    private static final String REDIRECT_ATTRIBUTE = "oauth-redirect";

    public static String build(String random, String redirect) {
        // A null redirect is encoded as empty, giving the random part plus a bare dot, which
        // resolveRedirect turns back into null.
        return random + SEPARATOR + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(StringUtils.defaultString(redirect).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 老接口的redirect参数优先，否则取state中携带的地址；无法解析时为null
     */
    public static String resolveRedirect(String state, String legacyRedirect) {
        if (StringUtils.isNotBlank(legacyRedirect)) {
            return legacyRedirect;
        }
        if (!StringUtils.contains(state, SEPARATOR)) {
            return null;
        }
        try {
            // The URL-safe Base64 alphabet has no dot, so the last dot is the one build added,
            // even when the random part holds dots.
            String redirect = new String(Base64.getUrlDecoder().decode(StringUtils.substringAfterLast(state, SEPARATOR)),
                    StandardCharsets.UTF_8);
            return StringUtils.defaultIfBlank(redirect, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void attachRedirect(HttpServletRequest request, String redirect) {
        request.getSession().setAttribute(REDIRECT_ATTRIBUTE, redirect);
    }

    public static String getRedirect(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return null == session ? null : (String) session.getAttribute(REDIRECT_ATTRIBUTE);
    }
}
