package com.miretec.oauth.spring.config;

import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * 注册 com.miretec.oauth.filter 中的 @WebFilter 过滤器
 */
@ServletComponentScan(basePackages = "com.miretec.oauth.filter")
public class OAuthFilterConfiguration {
}
