/*
 * Runs the demo as a Spring Boot application, with the OAuth support that @EnableSecurityOAuth
 * brings in added to the normal auto-configuration.
 */
package com.miretec.demo;

import com.miretec.oauth.spring.annotation.EnableSecurityOAuth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Security 单点登录示例程序
 */
@SpringBootApplication
@EnableSecurityOAuth
public class DemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }
}
