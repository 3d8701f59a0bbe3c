/*
 * Registers two beans for the OAuth redirect sample: a user converter that returns each LocalUser
 * unchanged, and a sync user provider whose only local user has outer id "1" and username "admin".
 */
package com.miretec.oauth.redirect.config;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthConfig {

    @Bean
    public UserConverter<LocalUser> userConverter() {
        return localUser -> localUser;
    }

    @Bean
    public SyncUserProvider<LocalUser> syncUserProvider() {
        return new AbstractUserProvider<LocalUser>() {

            @Override
            protected LocalUser transform(LocalUser domain) {
                // Identity transform, so synced users keep the fields built below.
                return domain;
            }

            protected List<LocalUser> getLocalUsers() {
                // The singleton list is immutable, so callers cannot add or remove users.
                return Collections.singletonList(LocalUser.builder().outerId("1").username("admin").build());
            }
        };
    }
}
