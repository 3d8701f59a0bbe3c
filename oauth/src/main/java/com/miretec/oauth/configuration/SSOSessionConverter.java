/*
 * Contract for recording SSO user info of type T in the HTTP session, telling whether the session
 * holds a finished login, and choosing the post-login redirect target.
 */
package com.miretec.oauth.configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface SSOSessionConverter<T> {

    /**
     * 写入Session
     */
    boolean convert(HttpSession session,T userInfo);

    /**
     * 检查是否完整
     */
    boolean isComplete(HttpSession session);

    /**
     * 获取重定向地址
     */
    String expectRedirectUri(HttpServletRequest request);

}
