/*
 * Holds the Hikvision connection settings bound from configuration, plus the portal service URL
 * derived from them.
 */
package com.miretec.oauth.extend.config;

import lombok.Data;

@Data
public class HikvisionProperties {

    public static final String ARTEMIS_PATH = "/artemis";

    /**
     * 海康平台提供的应用key
     */
    private String appKey;
    /**
     * 海康平台提供的应用密钥
     */
    private String appSecret;
    /**
     * 海康平台使用的通信协议: http / https
     */
    private String protocol;
    /**
     * 海康平台访问地址
     */
    private String platformUrl;
    /**
     * 海康平台服务地址
     */
    private String serverUrl;
    /**
     * 内容类型
     */
    private String contentType = "application/json";

    /**
     * 获取服务地址
     */
    public String getServiceUrl() {
        // For a serverUrl of X this yields X/portal/, the value used as the CAS service in both
        // token requests and login URLs.
        return serverUrl + "/portal/";
    }

}
