package com.miretec.oauth.extend.bean;

import lombok.Data;

@Data
public class HikvisionTokenRequest {

    /**
     * Language keeps its zh_CN default; only service and userCode are set here.
     */
    public static HikvisionTokenRequest of(String service, String userCode) {
        HikvisionTokenRequest request = new HikvisionTokenRequest();
        request.setService(service);
        request.setUserCode(userCode);
        return request;
    }

    /**
     * 登录语言
     */
    private String language = "zh_CN";
    /**
     * service
     */
    private String service;
    /**
     * userCode
     */
    private String userCode;
}
