/*
 * Creates CGLIB subclass proxies of an object's runtime class and routes method calls to a
 * MethodInterceptor. Set options with the fluent setters, then call getProxyInstance; the result
 * is a new subclass instance, so the target's own state is not used by it.
 */
package com.miretec.oauth.spring.utils;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.NoOp;

/**
 * Description: 通用代理生成工厂
 */
public class GeneralProxyFactory<T> {

    private T target;
    private MethodInterceptor interceptor;
    /**
     * Names of the methods to intercept; when this is null or empty, every method goes to the
     * interceptor.
     */
    private Collection<String> methods;
    private boolean cache = true;

    private GeneralProxyFactory(T target) {
        this.target = target;
    }

    public static <T> GeneralProxyFactory<T> of(T targetObject) {
        return new GeneralProxyFactory<>(targetObject);
    }

    public static <T> T proxy(T targetObject, MethodInterceptor interceptor) {
        return GeneralProxyFactory.of(targetObject).intercept(interceptor).getProxyInstance();
    }

    public GeneralProxyFactory<T> filter(Collection<String> methods) {
        this.methods = methods;
        return this;
    }

    public GeneralProxyFactory<T> intercept(MethodInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public GeneralProxyFactory<T> cache(boolean cache) {
        this.cache = cache;
        return this;
    }

    public T getProxyInstance() {
        Enhancer en = new Enhancer();
        en.setSuperclass(target.getClass());
        if (CollectionUtils.isNotEmpty(methods)) {
            // 过滤无需增强的方法
            en.setCallbackFilter(method -> methods.contains(method.getName()) ? 1 : 0);
            en.setCallbacks(new Callback[] { NoOp.INSTANCE, interceptor });
        } else {
            en.setCallback(interceptor);
        }
        en.setUseCache(cache);
        // create() calls the superclass no-arg constructor.
        return (T) en.create();
    }
}
