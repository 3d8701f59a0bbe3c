/*
 * Declares Spring beans that apply only when the property oauth.client.client-id is set, and pulls
 * in the filter configuration through @Import. It binds the oauth.client properties and registers
 * a placeholder configurer fed from any oauth.yml files on the classpath. It also supplies a
 * default SSO user service built on a UserConverter. The last two beans step aside when the
 * application defines its own bean of the same type.
 */
package com.miretec.oauth.spring.config;

import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.spring.configuration.OAuthClientConfiguration;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * OAuthRegistryConfig with bean register
 */
@Import({OAuthFilterConfiguration.class})
@ConditionalOnProperty(prefix = "oauth.client", value = "client-id")
public class OAuthRegistryConfig extends OAuthClientConfiguration {
    private static final Logger log = LoggerFactory.getLogger(OAuthRegistryConfig.class);

    // Spring binds the returned empty object's fields from properties under the oauth.client
    // prefix.
    @Bean
    @ConfigurationProperties(prefix = "oauth.client")
    public OAuthProperties oAuthProperties() {
        return new OAuthProperties();
    }

    /**
     * Register external properties module.
     */
    @Bean
    @ConditionalOnMissingBean({PropertySourcesPlaceholderConfigurer.class})
    public PropertySourcesPlaceholderConfigurer oauthPropertyConfigurer() {
        PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            yaml.setResources(resolver.getResources("classpath*:**/oauth.yml"));
            if (yaml.getObject() != null) {
                propertySourcesPlaceholderConfigurer.setProperties(yaml.getObject());
            }
        } catch (IOException e) {
            // Resolving the pattern failed, so the configurer is returned without extra properties
            // and placeholders resolve from the normal environment only.
            log.warn("Can't find the external properties, attempt to read the application.yml.");
        }
        return propertySourcesPlaceholderConfigurer;
    }

    // Needs a UserConverter bean of the matching type to be present for injection.
    @Bean
    @ConditionalOnMissingBean({OAuth2SsoUserService.class})
    public <T> OAuth2SsoUserService<T> ssoUserService(UserConverter<T> userConverter) {
        return new DefaultUserService<>(userConverter);
    }

}
