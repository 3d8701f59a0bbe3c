/*
 * Resolves the application user of type T from SSO user info. It takes the local user inside that
 * info and passes it to the injected UserConverter, and the completion path behaves the same way.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.domain.raw.SSOUserInfo;

public class DefaultUserService<T> implements OAuth2SsoUserService<T> {

    private final UserConverter<T> userConverter;

    public DefaultUserService(UserConverter<T> userConverter) {
        this.userConverter = userConverter;
    }

    @Override
    public T getUser(SSOUserInfo userInfo) {
        LocalUser localUser = userInfo.localUser();
        if (null!=localUser){
            return userConverter.convert(localUser);
        }
        // Returns null when the SSO info carries no local user, so callers must handle null.
        return null;
    }

    @Override
    public T completeUser(SSOUserInfo userInfo) {
        return getUser(userInfo);
    }

    @Override
    public boolean exists(SSOUserInfo userInfo) {
        // Every user is treated as existing, whatever the info contains.
        return true;
    }
}
