package com.miretec.oauth.extend.config;

import lombok.Data;

@Data
public class HikvisionProperties {

    public static final String ARTEMIS_PATH = "/artemis";

    /**
     * appKey
     */
    private String appKey;
    /**
     * appSecret
     */
    private String appSecret;
    /**
     * protocol
     */
    private String protocol;
    /**
     * 海康平台 http 访问地址
     */
    private String platformUrl;
    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * contentType
     */
    private String contentType = "application/json";

    /**
     * Appends "/portal/" directly, so a serverUrl ending in a slash gives a double slash; a null
     * serverUrl yields "null/portal/".
     */
    public String getServiceUrl() {
        return this.serverUrl + "/portal/";
    }
}
