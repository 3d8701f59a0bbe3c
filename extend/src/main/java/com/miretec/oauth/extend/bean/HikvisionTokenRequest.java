/*
 * Holds the query parameters for asking the Hikvision platform for a user token. Language defaults
 * to zh_CN, and of fills in the service and userCode fields.
 */
package com.miretec.oauth.extend.bean;

import lombok.Data;

/**
 * 海康平台申请用户token的参数
 */
@Data
public class HikvisionTokenRequest {

    /**
     * 请求信息语言国际化,中文:zh_CN,英文:en_US.默认值为:zh_CN
     */
    private String language = "zh_CN";

    /**
     * CAS客户端的Service(业务系统应用主页的URL),需要与CAS客户端配置的一致.
     */
    private String service;

    /**
     * 用户标识
     */
    private String userCode;

    /**
     * Language keeps its zh_CN default.
     */
    public static HikvisionTokenRequest of(String service, String userCode) {
        HikvisionTokenRequest tokenRequest = new HikvisionTokenRequest();
        tokenRequest.setService(service);
        tokenRequest.setUserCode(userCode);
        return tokenRequest;
    }
}
