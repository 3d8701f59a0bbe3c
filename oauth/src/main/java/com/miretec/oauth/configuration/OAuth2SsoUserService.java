/*
 * Contract for turning SSO user info into the application's user type T, completing that user, and
 * checking whether the user exists.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.domain.raw.SSOUserInfo;

public interface OAuth2SsoUserService<T> {

    T getUser(SSOUserInfo userInfo);

    T completeUser(SSOUserInfo userInfo);

    boolean exists(SSOUserInfo userInfo);

}
