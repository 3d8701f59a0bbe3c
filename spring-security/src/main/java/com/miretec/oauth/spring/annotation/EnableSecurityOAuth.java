package com.miretec.oauth.spring.annotation;

import com.miretec.oauth.spring.config.SecurityOAuthConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/***
 * 敲黑板划重点！
 * 启用SecurityOAuth2.0认证支持
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SpringBootOAuth
@Import(SecurityOAuthConfiguration.class)
public @interface EnableSecurityOAuth {

}
