/*
 * Reads OAuth-related values from one servlet request: parameters, headers, tokens from the
 * Authorization header or cookies, and the current address. Instances are made through parse and
 * keep the request for their whole life. The parameter and header getters return null when the
 * request is null, while the token, location and URI getters read the request directly. The
 * getLocation overload that takes a default also applies the rewrite pair from the shared OAuth
 * properties.
 */
package com.miretec.oauth.utils;

import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.domain.data.Tuple;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class OAuthRequestParser {
    private HttpServletRequest request;

    public static OAuthRequestParser parse(HttpServletRequest request){
        return new OAuthRequestParser(request);
    }

    private OAuthRequestParser(HttpServletRequest request){
        this.request = request;
    }

    public String getStringParam(String key){
        if(request != null){
            return request.getParameter(key);
        }else{
            return null;
        }
    }

    public String getHeader(String key){
        if(request != null){
            return request.getHeader(key);
        }else{
            return null;
        }
    }

    public String getAccessToken(){
        // The header wins over the cookie: Bearer abc gives abc, a header without the word Bearer
        // is returned whole, and only a blank header falls through to the access_token cookie.
        String value = getHeader("Authorization");

        if(StringUtils.isNotBlank(value)){
            if(value.contains("Bearer")){
                return value.substring("Bearer".length()).trim();
            }else{
                return value;
            }
        }else if(request.getCookies() != null){
            // Returns the first cookie with a matching name; names compare case-sensitively.
            for(Cookie cookie : request.getCookies()){
                if(cookie != null  && cookie.getName().equals("access_token")){
                    return cookie.getValue();
                }
            }
        }

        return null;

    }

    public String getRefreshToken(){
        if(request.getCookies() != null){
            for(Cookie cookie : request.getCookies()){
                if(cookie != null  && cookie.getName().equals("refresh_token")){
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    public String getLocation(){
        String query = request.getQueryString();
        // getRequestURL carries no query string, so a non-blank query is appended after a question
        // mark.
        if(StringUtils.isNotBlank(query))
            return request.getRequestURL().append("?").append(query).toString();
        else
            return request.getRequestURL().toString();
    }

    public String getURI() {
        return request.getRequestURI();
    }

    public String getUsername(){
        // A non-blank username header wins over the username parameter.
        String username = getHeader("username");
        return StringUtils.isNotBlank(username) ? username : getStringParam("username");
    }

    /**
     * 授权码回调请求：同时携带code与state
     */
    public boolean isAuthRequest(){
        return StringUtils.isNotBlank(getStringParam("code")) && StringUtils.isNotBlank(getStringParam("state"));
    }

    /**
     * 浏览器链接携带oauth查询参数时需要跳转登录；只带oauth请求头的接口调用不跳转
     */
    public boolean needRedirect(){
        return null != getStringParam("oauth");
    }

    /**
     * 当前请求地址（含查询串），按配置的rewrite将first替换为second；没有请求时返回默认值
     */
    public String getLocation(String defaultLocation){
        if(request == null){
            return defaultLocation;
        }
        String location = getLocation();
        Tuple<String> rewrite = OAuthContext.getProperties().getRewrite();
        if(rewrite != null){
            // Only the first occurrence of first is replaced; for example, with the pair
            // (internal, public), internal/a/internal becomes public/a/internal.
            location = StringUtils.replaceOnce(location, rewrite.getFirst(), rewrite.getSecond());
        }
        return location;
    }
}
