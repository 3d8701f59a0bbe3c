/*
 * Fixes the sync source for users: uri returns "users" and javaType returns SSOUserInfo.class,
 * leaving transform and syncService to subclasses that pick T.
 */
package com.miretec.oauth.configuration.sync.biz;

import com.miretec.oauth.configuration.sync.ClientAwareSyncTransformer;
import com.miretec.oauth.domain.raw.SSOUserInfo;

/**
 * 用户同步转换器<br>
 * 本地系统应该使用实现类，描述如何将SSO系统的用户转换为当前系统的用户<br>
 */
public abstract class UserInfoSyncTransformer<T> extends ClientAwareSyncTransformer<SSOUserInfo, T> {

    @Override
    public String uri() {
        return "users";
    }

    @Override
    public Class<SSOUserInfo> javaType() {
        return SSOUserInfo.class;
    }
}
