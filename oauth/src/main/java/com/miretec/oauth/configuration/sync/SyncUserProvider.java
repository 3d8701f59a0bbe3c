package com.miretec.oauth.configuration.sync;

import com.miretec.oauth.domain.raw.LocalUser;

import java.util.List;

/**
 * 同步用户提供者<br/>
 * 主要实现类获取本地系统的用户信息供同步过程的对比，供OAuth2系统同步到本机
 *
 * @param <T> 用户类型
 */
public interface SyncUserProvider<T> {

    /**
     * 提供推送时需要同步的用户
     *
     * @return 需要同步的用户列表
     */
    List<LocalUser> provide();
}
