/*
 * Static access to the servlet request and response that Spring binds to the current thread. Every
 * accessor goes through attributes(), which is empty when nothing is bound or the bound attributes
 * are not servlet ones. Off a request thread, callers therefore get empty, false or no action
 * instead of an exception.
 */
package com.miretec.oauth.spring.utils;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程绑定的请求与响应（来自 Spring 的 RequestContextHolder）
 */
@Slf4j
public abstract class RequestContext {

    /**
     * Filtering before the cast means other attribute types give empty instead of throwing
     * ClassCastException.
     */
    private static Optional<ServletRequestAttributes> attributes() {
        return Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .filter(ServletRequestAttributes.class::isInstance)
                .map(ServletRequestAttributes.class::cast);
    }

    public static Optional<HttpServletRequest> getRequest() {
        return attributes().map(ServletRequestAttributes::getRequest);
    }

    public static Optional<HttpServletResponse> getResponse() {
        return attributes().map(ServletRequestAttributes::getResponse);
    }

    public static RequestResponse getRequestResponse() {
        // Either side may be null here; RequestResponse.map checks both.
        return new RequestResponse(getRequest().orElse(null), getResponse().orElse(null));
    }

    /**
     * 当前请求带有oauth参数或请求头
     */
    public static boolean isOAuth() {
        // Only presence is tested, so an empty oauth value counts, and the header counts as well
        // as the parameter.
        return getRequest().map(request -> null != request.getParameter("oauth") || null != request.getHeader("oauth"))
                .orElse(false);
    }

    /**
     * 当前响应返回403错误及信息
     */
    public static void sendError(String message) {
        getResponse().ifPresent(response -> {
            try {
                // sendError throws IllegalStateException once the response is committed; that
                // failure and an IOException are only logged, not passed to the caller.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
            } catch (IOException | IllegalStateException e) {
                log.error("【OAuth2.0】返回错误信息失败：" + e.getMessage());
            }
        });
    }

    @AllArgsConstructor
    public static class RequestResponse {
        private final HttpServletRequest request;
        private final HttpServletResponse response;

        /**
         * 请求与响应都存在时返回映射结果
         */
        public <R> Optional<R> map(BiFunction<HttpServletRequest, HttpServletResponse, R> function) {
            // A function that returns null also gives empty.
            return null == request || null == response ? Optional.empty() : Optional.ofNullable(function.apply(request, response));
        }
    }
}
