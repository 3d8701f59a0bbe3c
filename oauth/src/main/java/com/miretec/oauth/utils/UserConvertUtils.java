/*
 * Turns an SSO user into the application's local user through the user service, choosing lookup or
 * completion by whether the user already exists.
 */
package com.miretec.oauth.utils;

import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.domain.raw.SSOUserInfo;

public abstract class UserConvertUtils {

    /**
     * SSO用户转换为本地用户：已存在则获取，否则补全；SSO用户为null时返回null
     */
    public static <T> T convert(OAuth2SsoUserService<T> userService, SSOUserInfo userInfo) {
        if (null == userInfo) {
            return null;
        }
        return userService.exists(userInfo) ? userService.getUser(userInfo) : userService.completeUser(userInfo);
    }
}
