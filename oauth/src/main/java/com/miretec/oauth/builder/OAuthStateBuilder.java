package com.miretec.oauth.builder;

/**
 * OAuth state 参数中随机部分的构造器
 */
public interface OAuthStateBuilder {

    /**
     * 构造state的随机部分
     *
     * @return state随机值
     */
    String build();
}
