/*
 * Holds platform API paths, which the client prefixes with /artemis.
 */
package com.miretec.oauth.extend.service;

public interface HikvisionServices {

    /**
     * 申请读用户token服务
     */
    String TOKEN_LOGIN = "/api/cas/v1/tgt/login";
}
