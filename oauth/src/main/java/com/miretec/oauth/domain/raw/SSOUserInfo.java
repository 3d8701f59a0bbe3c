/*
 * SSO user fields plus the bound local user. localUser() returns the same field as the Lombok
 * getLocalUser().
 */
package com.miretec.oauth.domain.raw;

import lombok.Getter;
import lombok.Setter;

/**
 * SSO系统的用户，及其在本客户端绑定的本地用户
 */
@Getter
@Setter
public class SSOUserInfo extends Domain {

    private String username;

    private String name;

    private String phone;

    private LocalUser localUser;

    /**
     * 绑定的本地用户，没有时为null
     */
    public LocalUser localUser() {
        return localUser;
    }
}
