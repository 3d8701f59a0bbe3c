/*
 * Holds the OAuth client settings that OAuthClientConfiguration copies into the SSO client, with
 * defaults for the callback, login and logout paths. Lombok's @Data generates the getters and
 * setters that load relies on. load reads a classpath properties file and walks the bean's
 * property descriptors. It looks up each property under the prefix and converts the text to a
 * String, a boolean or a list before calling the setter.
 */
package com.miretec.oauth.spring.properties;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.Data;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class OAuthProperties {
    public static final String PREFIX = "oauth.client";
    /**
     * 客户端id
     */
    private String clientId;
    /**
     * 客户端密钥
     */
    private String clientSecret;
    /**
     * 认证页面url
     */
    private String localUrl;
    /**
     * 认证服务url
     */
    private String serverUrl;
    /**
     * 自动跳转登录页
     */
    private boolean autoRedirect;
    /**
     * 不需要跳转的uri
     */
    private List<String> allowUris;
    /**
     * cookie信息
     */
    private String cookiePath;
    /**
     * 要求rewrite的信息
     */
    private String rewrite;
    /**
     * 重定向
     */
    private String redirectUri = "/oauth/callback";
    /**
     * uri地址
     */
    private String userAuthorizationUri = "/login";
    /**
     * Logout path, "/logout" by default; the configuration copies it only when it is non-blank.
     */
    private String userLogoutUri = "/logout";
    /**
     * 是否开启审计
     */
    private Boolean auditing;


    /**
     * Loads the "oauth.client."-prefixed entries of a classpath properties file into a new instance.
     */
    public static OAuthProperties load(String resource) throws InvocationTargetException, IllegalAccessException, IOException {
        Properties properties = new Properties();
        // The path resolves relative to this class's package unless it starts with "/". A missing
        // resource gives a null stream, which Properties.load rejects. The stream is closed after
        // loading.
        try (InputStream in = OAuthProperties.class.getResourceAsStream(resource)) {
            properties.load(in);
        }
        // The descriptors include the read-only "class" property as well as the Lombok-generated
        // ones.
        PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(OAuthProperties.class);
        OAuthProperties instance = new OAuthProperties();
        for (PropertyDescriptor descriptor : descriptors) {
            // The key is the prefix plus the bean property name, for example
            // "oauth.client.clientId".
            String property = properties.getProperty(PREFIX + "." + descriptor.getName());
            Class<?> propertyType = descriptor.getPropertyType();
            // An absent or blank value leaves the field default, so redirectUri stays
            // "/oauth/callback".
            if (StringUtils.isNotBlank(property)) {
                Object args = null;
                if (String.class.isAssignableFrom(propertyType)) {
                    args = property;
                } else if (Boolean.class.isAssignableFrom(propertyType) || boolean.class == propertyType) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    args = Boolean.valueOf(property);
                } else if (List.class.isAssignableFrom(propertyType)) {
                    // The value is split on commas without trimming, so "/a, /b" gives "/a" and "
                    // /b". A value of "," gives an empty array, and the list then holds only
                    // "/login.jsp".
                    String[] uris = property.split(",");
                    List<String> uriList = new ArrayList<>();
                    if (ArrayUtils.isNotEmpty(uris)) {
                        uriList.addAll(Arrays.asList(uris));
                    }
                    // "/login.jsp" is appended to every list read here, so "/a,/b" becomes [/a,
                    // /b, /login.jsp].
                    uriList.add("/login.jsp");
                    args = uriList;
                }
                // Types outside the three branches, such as the "class" property, leave args null
                // and are skipped.
                if (null != args) {
                    descriptor.getWriteMethod().invoke(instance, args);
                }
            }
        }
        return instance;
    }

}
