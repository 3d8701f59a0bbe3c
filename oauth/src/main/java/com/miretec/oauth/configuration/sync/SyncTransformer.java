package com.miretec.oauth.configuration.sync;

import com.miretec.oauth.domain.raw.Domain;

import java.util.Map;

/**
 * 同步转换器<br>
 * 描述如何将OAuth2系统实体转换为本地系统的实体
 *
 * @param <T> 原始数据
 * @param <R> 目的数据
 */
public interface SyncTransformer<T extends Domain, R> {

    /**
     * 转换OAuth2服务中的实体为业务系统中的实体
     *
     * @param source OAuth2领域实体
     * @param targets 相关的原始数据映射
     * @return 转换后的业务系统实体
     */
    R transform(final T source, final Map<String, T> targets);

    /**
     * 同步服务
     *
     * @return 同步服务
     */
    SyncDomainService<R> syncService();

    /**
     * 获取数据同步的uri
     */
    String uri();

    /**
     * 获取原始数据的类型
     */
    Class<T> javaType();
}
