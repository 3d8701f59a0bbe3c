package com.miretec.oauth.spring.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.userdetails.UserDetails;

/***
 * 基于令牌的认证支持
 */
public interface OAuthTokenSupport {

    /***
     * 为认证用户下发令牌
     *
     * @param response 响应
     * @param userDetails 认证用户
     */
    void applyToken(HttpServletResponse response, UserDetails userDetails);

    /***
     * 令牌是否存在
     *
     * @param request 请求
     * @return true表示存在
     */
    boolean isTokenPresent(HttpServletRequest request);
}
