/*
 * Lists the three organization kinds; getName returns the display label of each one.
 */
package com.miretec.oauth.domain.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 单位信息
 */
@Getter
@AllArgsConstructor
public enum OrgAttribute {

    NORMAL_DEPARTMENT("普通部门"),
    INDIVIDUAL_DEPARTMENT("独立部门"),
    INDIVIDUAL_UNIT("独立单位");

    private String name;
}
