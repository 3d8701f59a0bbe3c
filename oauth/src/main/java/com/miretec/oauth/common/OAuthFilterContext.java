/*
 * Holds the request, the response and an optional filter chain, so OAuth handling can pass a
 * request on in the same way whether or not a chain exists.
 */
package com.miretec.oauth.common;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OAuthFilterContext {

    private final HttpServletRequest request;

    private final HttpServletResponse response;

    /**
     * Shiro过滤器中为null
     */
    private final FilterChain chain;

    /**
     * With a null chain nothing happens here, so the request is not passed on by this call.
     */
    public void continueFilter() throws IOException, ServletException {
        if (null != chain) {
            chain.doFilter(request, response);
        }
    }
}
