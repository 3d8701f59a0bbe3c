/*
 * Marker annotation that registers the beans of OAuthClientConfiguration through @Import when
 * placed on a configuration class; it has no attributes and can be read by reflection at runtime.
 */
package com.miretec.oauth.spring.annotation;

import com.miretec.oauth.spring.configuration.OAuthClientConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})// 注解的使用目标可以是注解类型和类
@Retention(RetentionPolicy.RUNTIME)// 可以通过反射读取注解
@Documented// 注解包含在javadoc中
@Import(OAuthClientConfiguration.class)//导入其他配置类
public @interface EnableSpringOAuth {
}
