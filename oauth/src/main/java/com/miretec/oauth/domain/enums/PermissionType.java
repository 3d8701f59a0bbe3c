/*
 * Classifies a permission as exactly one of two element kinds.
 */
package com.miretec.oauth.domain.enums;

public enum PermissionType {
    /** 菜单 */
    MENU,

    /** 按钮 */
    BUTTON
}
