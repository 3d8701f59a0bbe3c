/*
 * Exposes a sync user provider bean that reads the in-memory users held by WebSecurityConfig and
 * maps each one to a LocalUser for the OAuth synchronisation library.
 */
package com.miretec.demo.config;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.spring.domain.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthConfig {

    @Bean
    public SyncUserProvider<UserInfo> userProvider(WebSecurityConfig webSecurityConfig) {
        return new AbstractUserProvider<UserInfo>() {
            @Override
            protected LocalUser transform(UserInfo domain) {
                // The UserInfo id becomes the outer id, and username, name and phone are copied
                // across; password and authorities are not carried over.
                return LocalUser.builder()
                        .outerId(domain.getId())
                        .username(domain.getUsername())
                        .name(domain.getName())
                        .phone(domain.getPhone())
                        .build();
            }

            @Override
            protected List<UserInfo> getLocalUsers() {
                // Copies the map values into a new list on each call, so changes to the returned
                // list leave the user map untouched.
                return new ArrayList<>(webSecurityConfig.getStaticUsers().values());
            }
        };
    }
}
