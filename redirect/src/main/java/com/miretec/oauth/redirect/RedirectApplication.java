package com.miretec.oauth.redirect;

import com.miretec.oauth.spring.annotation.SpringBootOAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * @desc : oauth redirect web 应用 测试程序
 */
@SpringBootApplication(scanBasePackages = { "com.miretec.*" })
@ServletComponentScan
@SpringBootOAuth
public class RedirectApplication {
    private static final Logger log = LoggerFactory.getLogger(RedirectApplication.class);

    public static void main(String[] args) {
        // The com.miretec.* package scan pulls in the config beans, and servlet scanning registers
        // annotated servlets, filters and listeners.
        var context = SpringApplication.run(RedirectApplication.class, args);
        if (null != context) {
            log.info("Sample Web Application Startup!");
        }
    }

}
