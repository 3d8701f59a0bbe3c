/*
 * Wraps a Shiro AccessControlFilter in a proxy that passes isAccessAllowed and onAccessDenied to
 * this interceptor. When the wrapped filter refuses an OAuth request, the OAuth authenticator runs
 * and its success decides access. Filters of other types are returned as they are.
 */
package com.miretec.oauth.shiro.delegate;

import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.spring.utils.GeneralProxyFactory;
import com.miretec.oauth.spring.utils.RequestContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.AccessControlFilter;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class DelegatingShiroFilter implements MethodInterceptor {
    private final AccessControlFilter delegated;
    private final Filter proxy;

    private DelegatingShiroFilter(AccessControlFilter delegated) {
        this.delegated = delegated;
        // Method names handed to the proxy factory together with this interceptor; cache(false) is
        // also passed to the factory.
        List<String> delegateMethods = Arrays.asList("isAccessAllowed", "onAccessDenied");
        this.proxy = GeneralProxyFactory
                .of(delegated).intercept(this)
                .filter(delegateMethods)
                .cache(false)
                .getProxyInstance();
    }

    public static Filter delegate(Filter delegated) {
        if (delegated instanceof AccessControlFilter) {
            return new DelegatingShiroFilter((AccessControlFilter) delegated).getProxy();
        } else {
            return delegated;
        }
    }

    @Override
    public Object intercept(Object o, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        String methodName = method.getName();
        switch (methodName) {
            case "isAccessAllowed":
                // The wrapped filter decides first, so a request already logged in never starts
                // OAuth.
                boolean result = (boolean) methodProxy.invoke(delegated, args);
                // 判断当前请求是否已登录系统，没有登录，则转 OAuth 认证流程
                if (!result && RequestContext.isOAuth()) {
                    // isAccessAllowed takes the request, response and mapped value, so args[0] and
                    // args[1] are the request and response. If authentication succeeds, access is
                    // granted here.
                    return OAuthAuthenticator.getInstance().authenticate(new OAuthFilterContext((HttpServletRequest) args[0], (HttpServletResponse) args[1], null)).isSuccess();
                }
                return result;
            default:
                // onAccessDenied and any other method reaching here runs unchanged on the wrapped
                // filter.
                return methodProxy.invoke(delegated, args);
        }
    }

    public Filter getProxy() {
        return proxy;
    }

}
