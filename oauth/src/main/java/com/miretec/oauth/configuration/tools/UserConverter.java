package com.miretec.oauth.configuration.tools;

import com.miretec.oauth.domain.raw.LocalUser;

/**
 * 用户转换器<br>
 * 将{@link LocalUser}转换为本系统的用户
 *
 * @param <T> 本系统的用户类型
 */
public interface UserConverter<T> {

    /**
     * Converts in the reverse direction of AbstractUserProvider, from LocalUser to the local type.
     */
    T convert(final LocalUser user);
}
