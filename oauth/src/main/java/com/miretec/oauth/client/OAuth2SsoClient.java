package com.miretec.oauth.client;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;

/**
 * 负责oauth2客户端的生命周期业务
 *
 */
public interface OAuth2SsoClient {

    /**
     * 初始化认证客户端
     */
    void init();

    /**
     * 可设置自定义用户信息获取
     *
     * @param userInfoService 定义用户信息
     */
    void setUserInfoService(OAuth2SsoUserService userInfoService);

    /**
     * 获取认证配置信息
     *
     * @return 认证配置信息
     */
    OAuth2SsoProperties getProperties();

    /**
     * 设置认证配置信息
     *
     * @param properties 配置信息
     */
    void setProperties(OAuth2SsoProperties properties);

    /**
     * 获取会话转换器
     *
     * @param <T> 认证用户的类型
     * @return 认证用户会话内容转换
     */
    <T> SSOSessionConverter<T> getSessionConverter();

    /**
     * 设置会话转换器
     *
     * @param sessionConverter 会话转换
     */
    void setSessionConverter(SSOSessionConverter sessionConverter);


    /**
     * 获取用户信息接口
     *
     * @param <T> 获取用户信息类型
     * @return 获取用户信息类型
     */
    <T> OAuth2SsoUserService<T> getUserService();
}
