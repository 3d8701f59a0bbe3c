package com.miretec.oauth.shiro.transform;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * @className: ShiroTokenFactory
 * @description: shiro登录token工厂
 */
public interface ShiroTokenFactory<T> {
    /**
     * 生成shiro专用登录token
     *
     * @param user 用户
     * @return {@link AuthenticationToken}
     */
    AuthenticationToken produce(T user);

    /**
     * 是否登录了shiro
     *
     * @return boolean
     */
    boolean isAuthenticated();
}
