/*
 * A Spring Security User extended with id, name and phone, whose setters return this so they can
 * be chained after the constructor.
 */
package com.miretec.oauth.spring.domain;

import java.util.Collection;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 带有id、姓名、电话的 Spring Security 用户
 */
@Getter
public class UserInfo extends User {

    private String id;
    private String name;
    private String phone;

    public UserInfo(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
    }

    public UserInfo setId(String id) {
        this.id = id;
        return this;
    }

    public UserInfo setName(String name) {
        this.name = name;
        return this;
    }

    public UserInfo setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * 完整复制；Spring Security 会擦除所认证实例的密码
     */
    public UserInfo cloneUser() {
        // User's constructor rejects a null password or an empty username, so this must run before
        // the credentials are erased; it copies the authorities into a new sorted set.
        return new UserInfo(getUsername(), getPassword(), getAuthorities()).setId(id).setName(name).setPhone(phone);
    }
}
