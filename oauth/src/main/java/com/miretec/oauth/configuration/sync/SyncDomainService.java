package com.miretec.oauth.configuration.sync;

import java.util.List;

/**
 * 同步域服务
 *
 * @param <T> 领域类型
 */
public interface SyncDomainService<T> {

    /**
     * 获取一个领域
     *
     * @param identifier 领域标识符
     * @return 领域
     */
    T getOne(Object identifier);

    /**
     * 获取多个领域
     *
     * @param identifiers 领域标识符
     * @return 领域列表
     */
    List<T> getList(List<Object> identifiers);

    /**
     * 批量保存领域
     *
     * @param domains 领域列表
     * @return 保存操作的响应
     */
    List<T> saveAll(List<T> domains);

    /**
     * 批量更新领域
     *
     * @param domains 领域列表
     * @return 更新操作的响应
     */
    List<T> updateAll(List<T> domains);

    /**
     * 批量删除领域
     *
     * @param domains 领域列表
     * @return 执行删除操作的结果
     */
    List<T> deleteAll(List<T> domains);

    /**
     * 获取领域标识符
     *
     * @param domain 领域
     * @return 领域标识符
     */
    Object identifier(T domain);
}
