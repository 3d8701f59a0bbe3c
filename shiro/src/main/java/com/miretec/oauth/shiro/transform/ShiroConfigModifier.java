package com.miretec.oauth.shiro.transform;

import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;

/**
 * @description: shiro配置修改器
 */
public interface ShiroConfigModifier {
    /**
     * 增强安全管理器
     *
     * @param securityManager 安全经理
     */
    void enhanceSecurityManager(WebSecurityManager securityManager);

    /**
     * 增强过滤器bean
     *
     * @param shiroFilter shiro过滤器
     */
    void enhanceFilterBean(AbstractShiroFilter shiroFilter);
}
