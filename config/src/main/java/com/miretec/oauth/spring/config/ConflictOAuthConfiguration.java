package com.miretec.oauth.spring.config;

/**
 * 与 OAuthRegistryConfig 一同导入的配置
 */
public class ConflictOAuthConfiguration {
}
