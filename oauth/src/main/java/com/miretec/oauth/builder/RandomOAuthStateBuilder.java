/*
 * Each call returns a new random UUID with its dashes removed, 32 hex characters.
 */
package com.miretec.oauth.builder;

import java.util.UUID;

/**
 * 以随机UUID作为state的随机部分
 */
public class RandomOAuthStateBuilder implements OAuthStateBuilder {

    @Override
    public String build() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
