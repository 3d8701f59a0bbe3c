/*
 * Wraps an AuthorizingRealm in a proxy from GeneralProxyFactory, with this class as interceptor,
 * and forwards each intercepted call to the original realm. Any other kind of realm is returned as
 * it is.
 */
package com.miretec.oauth.shiro.delegate;

import com.miretec.oauth.spring.utils.GeneralProxyFactory;

import java.lang.reflect.Method;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class DelegatingRealm implements MethodInterceptor {
    /**
     * 被代理的 Realm
     */
    private final AuthorizingRealm delegated;
    private final AuthorizingRealm proxy;

    private DelegatingRealm(AuthorizingRealm delegated) {
        this.delegated = delegated;
        // The proxy is built in the constructor so it is ready as soon as delegate() returns it.
        this.proxy = GeneralProxyFactory.proxy(delegated, this);
    }

    public static Realm delegate(Realm delegated) {
        if (delegated instanceof AuthorizingRealm) {
            return new DelegatingRealm((AuthorizingRealm) delegated).getProxy();
        } else {
            return delegated;
        }
    }

    @Override
    public Object intercept(Object o, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        // Invokes on the original realm rather than on the proxy object o, so the realm's own
        // state is used.
        return methodProxy.invoke(delegated, args);
    }

    public AuthorizingRealm getProxy() {
        return proxy;
    }

}
