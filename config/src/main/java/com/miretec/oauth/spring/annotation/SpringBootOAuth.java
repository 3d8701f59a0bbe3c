package com.miretec.oauth.spring.annotation;

import com.miretec.oauth.spring.config.ConflictOAuthConfiguration;
import com.miretec.oauth.spring.config.OAuthRegistryConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用 Spring Boot OAuth2.0 认证：按 oauth.client.* 配置注册客户端与过滤器
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ConflictOAuthConfiguration.class, OAuthRegistryConfig.class})
public @interface SpringBootOAuth {
}
