/*
 * Configures Spring Security for the demo with request authorization rules, a one-entry in-memory
 * user map, a lookup service over that map and a password encoder that compares plain strings. The
 * lookup service and encoder are registered together with the authentication manager, and
 * OAuthConfig reads the same map to feed user synchronisation.
 */
package com.miretec.demo.config;

import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.spring.domain.UserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Rules are checked in order and the first match wins, so the oauth and endpoint permits
        // must stay ahead of anyRequest().authenticated(). Form login posts to /login, and HTTP
        // basic, CORS and CSRF are enabled alongside it.
        http.authorizeRequests()
                // 对oauth相关地址使用独立的的地址权限(该权限http basic authentication)
                // 只放行由SSO过滤器自行应答的oauth请求；静态资源、允许地址与授权回调会继续向下传递，不放行
                .requestMatchers(request -> null != request.getParameter("oauth") && !OAuthAuthenticator.getInstance().checkStatus(request)
                        && !OAuthRequestParser.parse(request).isAuthRequest()).permitAll()
                .and().authorizeRequests().antMatchers("/oauth/callback", "/oauth/sync", "/oauth/users", "/auditing/refresh").permitAll()
                .and().authorizeRequests().anyRequest().authenticated()
                .and().formLogin().loginProcessingUrl("/login").permitAll()
                .and().logout().logoutUrl("/logout")
                .and().cors().and().httpBasic().and().csrf();
    }

    /**
     * The map key must equal the UserInfo username, because lookups go by map key. Here one user
     * with id "1" is held, granted the single authority "admin".
     */
    private final Map<String, UserInfo> staticUsers = TypedMapBuilder.<String, UserInfo>builder().with("admin", new UserInfo("admin", "test123456", Collections.singletonList(new SimpleGrantedAuthority("admin"))).setId("1").setName("测试用户").setPhone("14422221111")).build();

    /**
     * Returns the live map rather than a copy, and OAuthConfig builds its sync list from its
     * values.
     */
    public Map<String, UserInfo> getStaticUsers() {
        return staticUsers;
    }

    @Bean
    @Override
    public UserDetailsService userDetailsService() {
        // Lookup is an exact key match, and an unknown name throws UsernameNotFoundException with
        // the name appended. A found user is returned through cloneUser instead of as the stored
        // instance.
        return username -> Optional.ofNullable(staticUsers.get(username)).map(UserInfo::cloneUser)
                .orElseThrow(() -> new UsernameNotFoundException("用户不存在：" + username));
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // encode returns its input unchanged, and matches compares the stored string with the raw
        // input character by character. A login with password "abc" therefore succeeds only if the
        // stored value is exactly "abc".
        return new PasswordEncoder() {
            @Override
            public String encode(CharSequence rawPassword) {
                return rawPassword.toString();
            }

            @Override
            public boolean matches(CharSequence rawPassword, String encodedPassword) {
                return encodedPassword.contentEquals(rawPassword);
            }
        };
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Wires the lookup and encoder into the authentication manager, so both form login and
        // HTTP basic check credentials against staticUsers.
        auth.userDetailsService(userDetailsService())
                .passwordEncoder(passwordEncoder());
    }
}
