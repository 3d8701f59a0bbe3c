/*
 * Lists the four user states. The name field, read through getName, holds a display label separate
 * from the constant's own name().
 */
package com.miretec.oauth.domain.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 用户状态的枚举类型
 */
@Getter
@AllArgsConstructor
public enum UserStatus {

    /**
     * 正常状态
     */
    NORMAL("正常状态"),

    /**
     * 锁定状态
     */
    LOCKED("已锁定"),

    /**
     * 禁用状态
     */
    DISABLED("已禁用"),

    /**
     * 过期状态
     */
    EXPIRED("已过期");

    private String name;
}
