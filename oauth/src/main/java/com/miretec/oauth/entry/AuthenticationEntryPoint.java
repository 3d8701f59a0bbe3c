package com.miretec.oauth.entry;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;

import javax.servlet.http.HttpServletRequest;

/**
 * OAuth2认证信息管理入口。
 */
public interface AuthenticationEntryPoint {

    /**
     * 配置属性设置
     *
     * @param properties 属性
     */
    void configure(OAuth2SsoProperties properties);


    /**
     * 检查access_token是否有效。
     *
     * @param accessToken 令牌
     * @param username    授权用户
     * @return 是否有效
     */
    boolean checkAccessToken(String accessToken, String username);

    /**
     * 获取当前产品配置的信息。
     *
     * @return 产品配置
     */
    OAuth2SsoProperties getProperties();

    /**
     * 获取client应用程序访问证书。
     *
     * @return SSO授权对象
     */
    OAuthSSOToken getClientToken();

    /**
     * 通过code获取access_token。
     *
     * @param code      code
     * @param grantType 授权类型
     * @return SSO授权对象
     */
    OAuthSSOToken getAccessToken(String code, String grantType);

    /**
     * 通过code获取access_token。
     *
     * @param code      code
     * @param grantType 授权类型
     * @param redirect  兼容老接口遗留问题
     * @return SSO授权对象
     */
    OAuthSSOToken getAccessToken(String code, String grantType, String redirect);

    /**
     * 通过refreshToken刷新token。
     *
     * @param refreshToken refreshToken
     * @return 令牌
     */
    OAuthSSOToken refreshAccessToken(String refreshToken);

    /**
     * 通过access_token获取SSO用户信息。
     *
     * @param accessToken 令牌
     * @return 用户信息
     */
    SSOUserInfo getUserInfo(String accessToken);

    /**
     * 构造SSO授权登录url。
     *
     * @param context 上下文参数。
     * @return SSO授权登录URL
     */
    String redirectUrl(OAuthRequestParser context);

    /**
     * 授权登出。
     *
     * @return 登出结果
     */
    boolean logout(HttpServletRequest request);
}
