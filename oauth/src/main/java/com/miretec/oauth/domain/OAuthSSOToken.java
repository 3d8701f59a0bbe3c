/*
 * A token read from the token endpoint's snake_case JSON, such as access_token and expires_in. The
 * object records its own creation time, which isExpired counts from, and toCookies turns the
 * tokens into servlet cookies.
 */
package com.miretec.oauth.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.miretec.oauth.common.OAuthContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import lombok.Getter;
import lombok.Setter;

/**
 * SSO令牌，读取令牌端点的snake_case JSON
 */
@Getter
@Setter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OAuthSSOToken {

    private String accessToken;

    private String refreshToken;

    /**
     * 有效期（秒）
     */
    private Long expiresIn;

    private String scope;

    private String userId;

    @JsonIgnore
    private final long createdAt = System.currentTimeMillis();

    /**
     * 从创建时起超过有效期即过期；没有有效期时不过期
     */
    @JsonIgnore
    public boolean isExpired() {
        // With expiresIn 3600 the token expires 3,600,000 ms after this object was created. A null
        // expiresIn never expires.
        return null != expiresIn && System.currentTimeMillis() >= createdAt + expiresIn * 1000;
    }

    /**
     * access_token 与 refresh_token Cookie，路径为客户端的cookiePath
     */
    public List<Cookie> toCookies() {
        // The cookie path comes from the properties that OAuthContext holds.
        String path = OAuthContext.getProperties().getCookiePath();
        List<Cookie> cookies = new ArrayList<>();
        // A null token gets no cookie, so when both are null the list is empty.
        if (null != accessToken) {
            cookies.add(cookie("access_token", accessToken, path));
        }
        if (null != refreshToken) {
            cookies.add(cookie("refresh_token", refreshToken, path));
        }
        return cookies;
    }

    /**
     * Only the name, value and path are set, with no max age, so the servlet default makes it a
     * browser-session cookie.
     */
    private static Cookie cookie(String name, String value, String path) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        return cookie;
    }
}
