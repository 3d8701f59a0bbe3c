/*
 * Holds OAuth 2 grant_type parameter values as shared string constants.
 */
package com.miretec.oauth.common;

public interface OAuth2GrantType {
    String AUTHORIZATION_CODE = "authorization_code";
    String CLIENT_CREDENTIALS = "client_credentials";
}
