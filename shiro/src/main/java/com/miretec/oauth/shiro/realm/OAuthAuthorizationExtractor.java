package com.miretec.oauth.shiro.realm;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * @className: OAuthAuthorizationExtractor
 * @description: oauth 鉴权提取器
 */
public interface OAuthAuthorizationExtractor<T> {
    /**
     * 鉴权信息提取器
     *
     * @param principalCollection 主要的材料收集
     * @return 鉴权信息
     */
    AuthorizationInfo extract(PrincipalCollection principalCollection);

    /**
     * 提取主要的材料
     *
     * @param oAuthUser oauth用户
     * @return {@link Object}
     */
    Object extractPrincipal(T oAuthUser);

    /**
     * 用户信息鉴权成功后回调
     *
     * @param oAuthUser oauth用户
     */
    default void authenticateSuccess(T oAuthUser) {
    }
}
