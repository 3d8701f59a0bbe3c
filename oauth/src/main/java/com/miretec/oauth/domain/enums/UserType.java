/*
 * Lists user types, each with a display label and a selectable flag. Only SUPER_ADMIN and ADMIN
 * are marked as not selectable.
 */
package com.miretec.oauth.domain.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 用户类型<br>
 * selectable表示用户是否可以选择
 */
@Getter
@AllArgsConstructor
public enum UserType {

    /**
     * 超级管理员
     */
    SUPER_ADMIN(false, "超级管理员"),

    /**
     * 管理员
     */
    ADMIN(false, "管理员"),

    /**
     * 普通员工
     */
    NORMAL(true, "用户"),

    /**
     * 部门
     */
    DEPARTMENT(true, "部门"),

    /**
     * 承办单位
     */
    UNDERTAKE(true, "承办单位"),

    /**
     * 信息管理员
     */
    INFORMATION(true, "信息员"),

    /**
     * 领导
     */
    LEADER(true, "领导");

    /**
     * Set once for each constant where it is declared; Lombok exposes this boolean field through
     * isSelectable.
     */
    private boolean selectable;
    private String name;
}
