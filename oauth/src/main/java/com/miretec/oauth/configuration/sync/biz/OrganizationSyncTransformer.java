/*
 * Fixes the sync source for organizations: uri returns "organizations" and javaType returns
 * Organization.class, leaving transform and syncService to subclasses that pick the local type T.
 */
package com.miretec.oauth.configuration.sync.biz;

import com.miretec.oauth.configuration.sync.ClientAwareSyncTransformer;
import com.miretec.oauth.domain.raw.Organization;

/**
 * 单位同步转换器<br>
 * 本地系统应该使用实现类，描述如何将SSO系统的单位转换为当前系统的单位<br/>
 */
public abstract class OrganizationSyncTransformer<T> extends ClientAwareSyncTransformer<Organization, T> {

    @Override
    public String uri() {
        return "organizations";
    }

    @Override
    public Class<Organization> javaType() {
        return Organization.class;
    }
}
