/*
 * A Spring Boot app that is also a REST controller; its root greets the current Shiro principal.
 * The nested configuration provides the host's own Shiro setup: a security manager with one
 * in-memory account that reports authentications to an injected listener, a filter chain that
 * requires authentication everywhere except logout, and an early filter registration. It also
 * provides the beans that @EnableShiroOAuth uses: an extractor that grants nothing and makes the
 * username the principal, an identity user converter, and a provider that offers a single local
 * user, admin.
 */
package com.miretec.example.shiro;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.shiro.EnableShiroOAuth;
import com.miretec.oauth.shiro.realm.OAuthAuthorizationExtractor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationListener;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 使用示例：一个 Shiro Web 应用，以 @EnableShiroOAuth 接入单点登录
 */
@SpringBootApplication
@EnableShiroOAuth
@RestController
public class ShiroExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ShiroExampleApplication.class, args);
    }

    @GetMapping("/")
    public String index() {
        // For an SSO login the principal is the username given by extractPrincipal, so the admin
        // user sees "你好，admin".
        return "你好，" + SecurityUtils.getSubject().getPrincipal();
    }

    /**
     * 宿主应用自己的 Shiro 配置；先于 @EnableShiroOAuth 的条件装配注册
     */
    @Configuration
    public static class ShiroConfig {

        @Bean
        public DefaultWebSecurityManager securityManager(AuthenticationListener authenticationListener) {
            // The only local account is admin with password test123456, used by Shiro's own login.
            SimpleAccountRealm realm = new SimpleAccountRealm();
            realm.addAccount("admin", "test123456");
            // The cast relies on DefaultWebSecurityManager using a ModularRealmAuthenticator by
            // default. Setting the listeners replaces any list it already had.
            DefaultWebSecurityManager manager = new DefaultWebSecurityManager(realm);
            ((ModularRealmAuthenticator) manager.getAuthenticator())
                    .setAuthenticationListeners(Collections.singletonList(authenticationListener));
            return manager;
        }

        @Bean
        public ShiroFilterFactoryBean shiroFilter(DefaultWebSecurityManager securityManager) {
            ShiroFilterFactoryBean factoryBean = new ShiroFilterFactoryBean();
            factoryBean.setSecurityManager(securityManager);
            Map<String, String> chains = new LinkedHashMap<>();
            chains.put("/logout", "logout");
            chains.put("/**", "authc");
            factoryBean.setFilterChainDefinitionMap(chains);
            return factoryBean;
        }

        /**
         * Shiro 过滤器先于其他过滤器执行，为请求绑定 Subject
         */
        @Bean
        public FilterRegistrationBean<AbstractShiroFilter> shiroFilterRegistration(AbstractShiroFilter shiroFilter) {
            FilterRegistrationBean<AbstractShiroFilter> registration = new FilterRegistrationBean<>(shiroFilter);
            registration.setOrder(1);
            return registration;
        }

        @Bean
        public OAuthAuthorizationExtractor<LocalUser> authorizationExtractor() {
            return new OAuthAuthorizationExtractor<LocalUser>() {
                @Override
                public AuthorizationInfo extract(PrincipalCollection principalCollection) {
                    // Empty authorization info gives SSO users no roles and no permissions.
                    return new SimpleAuthorizationInfo();
                }

                @Override
                public Object extractPrincipal(LocalUser oAuthUser) {
                    // The username becomes the Shiro principal that index() prints.
                    return oAuthUser.getUsername();
                }
            };
        }

        @Bean
        public UserConverter<LocalUser> userConverter() {
            // Local users need no conversion, so each one is returned unchanged.
            return localUser -> localUser;
        }

        @Bean
        public SyncUserProvider<LocalUser> syncUserProvider() {
            return new AbstractUserProvider<LocalUser>() {
                @Override
                protected List<LocalUser> getLocalUsers() {
                    // A single fixed user with outerId "1" and username admin is the whole local
                    // user list.
                    return Collections.singletonList(LocalUser.builder().outerId("1").username("admin").name("管理员").build());
                }

                @Override
                protected LocalUser transform(LocalUser user) {
                    // The stored type is already LocalUser, so transform hands it back unchanged.
                    return user;
                }
            };
        }
    }
}
