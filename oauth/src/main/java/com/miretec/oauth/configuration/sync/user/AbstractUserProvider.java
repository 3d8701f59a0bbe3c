/*
 * Turns local users into LocalUser records for syncing. provide reads the source list through
 * getLocalUsers and maps each element with the single-user transform that subclasses implement.
 */
package com.miretec.oauth.configuration.sync.user;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.filter.SyncUserFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户提供者的抽象类<br>
 * 将本地系统的用户转换为SSO系统转换和同步所需要的用户数据
 *
 * @param <T> 本地系统的用户类型
 */
public abstract class AbstractUserProvider<T> implements SyncUserProvider<T> {

    public AbstractUserProvider() {

        // Done in the base constructor, so every subclass instance is bound to SyncUserFilter
        // without extra code.
        SyncUserFilter.bind(this);
    }

    /**
     * 提供用户的罗列源
     *
     * @return 本地系统的用户
     */
    protected abstract List<T> getLocalUsers();

    /**
     * 将本地系统的用户转换为SSO系统的用户
     *
     * @param user 本地系统的用户
     * @return SSO系统同步所需要的用户
     */
    protected abstract LocalUser transform(final T user);

    public List<LocalUser> transform(final List<T> users) {

        final List<LocalUser> userList = new ArrayList<>();

        // Null or empty input returns an immutable empty list. Otherwise a new list holds one
        // result per input, in order, including any null that transform returns.
        if (CollectionUtils.isNotEmpty(users)) {
            for (final T item : users) {
                userList.add(transform(item));
            }

            return userList;
        }

        // 没有用户时返回空列表而不是null
        return Collections.emptyList();
    }

    /**
     * 提供推送时需要同步的用户
     *
     * @return 需要同步的用户列表
     */
    @Override
    public List<LocalUser> provide() {

        return transform(getLocalUsers());
    }
}
