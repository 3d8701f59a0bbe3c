package com.miretec.oauth.spring.properties;

import java.beans.PropertyDescriptor;
import java.io.IOException;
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

    /**
     * Keys are this prefix plus a field name, e.g. "oauth.client.clientId".
     */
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

    private String userLogoutUri = "/logout";

    /**
     * Fills an instance from a classpath properties file; absent or blank keys keep the field
     * defaults, such as redirectUri "/oauth/callback".
     */
    public static OAuthProperties load(String resource) throws InvocationTargetException, IllegalAccessException, IOException {
        Properties properties = new Properties();
        properties.load(OAuthProperties.class.getResourceAsStream(resource));
        PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(OAuthProperties.class);
        OAuthProperties instance = new OAuthProperties();
        // The descriptors include the inherited "class" property; its type matches no branch
        // below, so it is never written.
        for (PropertyDescriptor descriptor : descriptors) {
            String property = properties.getProperty(PREFIX + "." + descriptor.getName());
            Class<?> propertyType = descriptor.getPropertyType();
            if (StringUtils.isNotBlank(property)) {
                Object args = null;
                if (String.class.isAssignableFrom(propertyType)) {
                    args = property;
                } else if (Boolean.class.isAssignableFrom(propertyType) || boolean.class == propertyType) {
                    // Boolean.valueOf yields true only for "true" in any case; other text gives
                    // false.
                    args = Boolean.valueOf(property);
                } else if (List.class.isAssignableFrom(propertyType)) {
                    // Entries are not trimmed: "/a,/b" gives ["/a", "/b", "/login.jsp"], while
                    // "/a, /b" keeps " /b". A value of only commas yields no entries.
                    String[] uris = property.split(",");
                    List<String> uriList = new ArrayList<>();
                    if (ArrayUtils.isNotEmpty(uris)) {
                        uriList.addAll(Arrays.asList(uris));
                    }
                    // "/login.jsp" is appended only when the key is present and non-blank.
                    uriList.add("/login.jsp");
                    args = uriList;
                }
                if (null != args) {
                    descriptor.getWriteMethod().invoke(instance, args);
                }
            }
        }
        return instance;
    }
}
