package com.miretec.oauth.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RequestUtils {
    private HttpServletRequest request;

    public static RequestUtils of(HttpServletRequest request){
        return new RequestUtils(request);
    }

    private RequestUtils(HttpServletRequest request){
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
        String value = getHeader("Authorization");

        if(StringUtils.isNotBlank(value)){
            if(value.contains("Bearer")){
                return value.substring("Bearer".length()).trim();
            }else{
                return value;
            }
        }else if(request.getCookies() != null){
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
        if(StringUtils.isNotBlank(query))
            return request.getRequestURL().append("?").append(query).toString();
        else
            return request.getRequestURL().toString();
    }

    public String getURI() {
        return request.getRequestURI();
    }
}
